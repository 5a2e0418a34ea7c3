package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

/**
 * WCAG contrast ratio (1 to 21) of text drawn over an opaque background; translucent text is
 * measured as composited over it.
 */
fun financeTextContrast(text: Color, background: Color): Float {
    val foreground = text.compositeOver(background).luminance()
    val back = background.luminance()
    return (maxOf(foreground, back) + 0.05f) / (minOf(foreground, back) + 0.05f)
}

/**
 * Raises the alpha of [color] in 0.02 steps until it reaches 4.5:1 over every background.
 */
fun financeSecondaryText(color: Color, backgrounds: List<Color>): Color {
    var result = color
    while (result.alpha < 1f && backgrounds.any { financeTextContrast(result, it) < 4.5f }) {
        result = result.copy(alpha = minOf(1f, result.alpha + 0.02f))
    }
    return result
}
