/*
 * Holds gap, corner radius, spring stiffness and damping, and a reduced duration for type
 * selection.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.ui.unit.dp

internal object EntryTypeSelectionTokens {
    val gap = 6.dp
    val cornerRadius = 11.dp
    const val stiffness = 341.5f
    const val dampingRatio = 0.84f
    const val reducedMillis = 120
}
