package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.unit.dp

object MonauraNavigationMotion {
    /**
     * Exits and fades run shorter than enters.
     */
    const val enterMillis = 240
    const val exitMillis = 180
    const val fadeInMillis = 150
    const val fadeOutMillis = 90
    val axisDistance = 30.dp
}
