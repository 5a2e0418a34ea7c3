/*
 * Shared dp constants for the screenshot guide layout, covering spacing, corner radii, control
 * sizes and stroke widths.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.ui.unit.dp

internal object ScreenshotGuideTokens {
    val inset = 20.dp
    val section = 24.dp
    val gap = 12.dp
    val small = 6.dp
    val row = 16.dp
    val corner = 20.dp
    val controlCorner = 16.dp
    val touch = 48.dp
    val action = 54.dp
    val number = 30.dp
    val line = 0.8.dp
    val progress = 2.dp
}
