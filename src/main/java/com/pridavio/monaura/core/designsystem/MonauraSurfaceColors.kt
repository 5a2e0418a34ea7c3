/*
 * Gives the elevated surface color using the same luminance test as MonauraSemanticColors.isDark.
 * It returns an opaque dark color on dark backgrounds and white at 94% opacity on light ones.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

object MonauraSurfaceColors {
    val elevated: Color
        @Composable get() = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
            Color(0xFF181A24)
        } else {
            Color.White.copy(alpha = 0.94f)
        }
}
