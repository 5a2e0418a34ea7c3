/*
 * Derives two theme-aware colors, treating a background luminance above 0.5 as a light theme.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

internal object CsvColors {
    /** White on light backgrounds, the surface variant otherwise. */
    val elevated: Color
        @Composable get() = if (MaterialTheme.colorScheme.background.luminance() > 0.5f) Color.White else MaterialTheme.colorScheme.surfaceVariant

    /**
     * Primary tinted at 0.12 alpha on light backgrounds and 0.18 otherwise, so a background
     * luminance of 0.9 gives 0.12.
     */
    val selection: Color
        @Composable get() = MaterialTheme.colorScheme.primary.copy(
            alpha = if (MaterialTheme.colorScheme.background.luminance() > 0.5f) 0.12f else 0.18f,
        )
}
