/*
 * Holds fixed dp constants for spacing, corner radii and row, action and icon sizes.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.ui.unit.dp

internal object BackupLayout {
    val section = 24.dp
    val gap = 12.dp
    val inset = 16.dp
    val controlRadius = 16.dp
    val surfaceRadius = 20.dp
    val row = 76.dp
    val action = 54.dp
    val icon = 54.dp
}
