/*
 * Bundles mutable state for one back motion; only progress, completion and fromRight are Compose
 * state, so only their changes trigger recomposition.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

internal class BackMotion {
    var progress by mutableFloatStateOf(0f)
    var completion by mutableFloatStateOf(0f)
    var fromRight by mutableStateOf(false)
    var animate: Boolean = true
    var restore: Job? = null
    var disposed: Boolean = false
}
