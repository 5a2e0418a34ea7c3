/*
 * Holds fixed dp sizes for spacing, icons, corners, touch targets, borders and the text area in
 * the screenshot rule layouts.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.ui.unit.dp

internal object RuleUi {
    val section = 24.dp
    val gap = 8.dp
    val rowGap = 12.dp
    val inset = 14.dp
    val icon = 36.dp
    val smallIcon = 24.dp
    val corner = 20.dp
    val controlCorner = 16.dp
    val touch = 48.dp
    val dividerInset = 62.dp
    val border = 0.8.dp
    val ocrHeight = 120.dp
}
