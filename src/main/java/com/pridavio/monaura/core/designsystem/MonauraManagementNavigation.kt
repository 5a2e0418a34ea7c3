package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object MonauraManagementNavigation {
    /**
     * Meets the Material minimum 48 dp touch target.
     */
    val touch: Dp = 48.dp
    val barHeight: Dp = 64.dp
    val inset: Dp = 16.dp
}
