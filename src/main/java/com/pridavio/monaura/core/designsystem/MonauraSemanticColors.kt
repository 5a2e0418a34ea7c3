/*
 * Picks semantic accent colors, each with a dark and a light variant. Every color has a composable
 * property that decides darkness from the theme background's luminance. A matching plain function
 * takes the flag, so code outside composition can choose the variant explicitly.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

object MonauraSemanticColors {
    val coral = Color(0xFFF57A6B)
    val negativeHighlightForeground = Color(0xFF0E0F17)

    // Treats a dark background as the dark theme
    val isDark: Boolean
        @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

    val positiveAmount: Color
        @Composable get() = positiveAmount(isDark)

    fun positiveAmount(dark: Boolean): Color {
        return if (dark) SharedAccentPalette.positiveAmountDark else SharedAccentPalette.positiveAmountLight
    }

    val negative: Color
        @Composable get() = negative(isDark)

    fun negative(dark: Boolean): Color {
        return if (dark) coral else Color(0xFFB3332B)
    }

    val success: Color
        @Composable get() = success(isDark)

    fun success(dark: Boolean): Color {
        return if (dark) Color(0xFF61D1A1) else Color(0xFF266E4D)
    }

    val warning: Color
        @Composable get() = warning(isDark)

    fun warning(dark: Boolean): Color {
        return if (dark) Color(0xFFFFAD47) else Color(0xFF8C4D0A)
    }

    @Composable
    fun statusFill(tint: Color): Color {
        return statusFill(tint, isDark)
    }

    /**
     * copy replaces the tint's alpha rather than scaling it, so an opaque coral becomes a 10.5%
     * wash when dark and a 2% wash when light.
     */
    fun statusFill(tint: Color, dark: Boolean): Color {
        return tint.copy(alpha = if (dark) 0.105f else 0.02f)
    }
}
