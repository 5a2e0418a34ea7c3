/*
 * Fixed dp sizes for the inset, gap, corner radius, icon size and minimum height, grouped in one
 * object.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object SettingsOverviewTokens {
    val inset: Dp = 18.dp
    val gap: Dp = 16.dp
    val radius: Dp = 24.dp
    val iconSize: Dp = 54.dp
    val minimumHeight: Dp = 116.dp
}
