/*
 * Paints the theme background, then one or two soft radial glows behind a composable's content,
 * tuned by a FinanceAmbientStyle. A brighter accent glow sits off the top-right corner. A fainter
 * primary-color glow sits off the left edge near the bottom and is skipped for ENTRY_SHEET. Glow
 * alphas are raised on dark backgrounds so the glows stay visible there.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.financeAmbientCanvas(
    accent: Color = MaterialTheme.colorScheme.primary,
    style: FinanceAmbientStyle = FinanceAmbientStyle.PAGE,
): Modifier {
    val background = MaterialTheme.colorScheme.background
    val surfaceTint = MaterialTheme.colorScheme.primary
    // A background luminance below 0.5 counts as dark and selects the higher alpha in each pair
    // below.
    val isDark = background.luminance() < 0.5f
    val accentAlpha = when (style) {
        FinanceAmbientStyle.PAGE -> if (isDark) 0.13f else 0.075f
        FinanceAmbientStyle.ENTITY_EDITOR -> if (isDark) 0.14f else 0.08f
        FinanceAmbientStyle.ENTRY_SHEET -> if (isDark) 0.12f else 0.07f
    }
    // Only ENTITY_EDITOR gets a stronger tint. PAGE and ENTRY_SHEET share the else branch,
    // although ENTRY_SHEET never draws the tint glow.
    val tintAlpha = when (style) {
        FinanceAmbientStyle.ENTITY_EDITOR -> if (isDark) 0.055f else 0.03f
        else -> if (isDark) 0.045f else 0.025f
    }

    // The background modifier comes first, so drawBehind paints the glows over the solid fill but
    // still under the content.
    return this
        .background(background)
        .drawBehind {
            // The center is 40dp right of and 80dp above the bounds, so only the lower-left part
            // of the 380dp circle shows in the top-right area.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accent.copy(alpha = accentAlpha), Color.Transparent),
                    center = Offset(size.width + 40.dp.toPx(), -80.dp.toPx()),
                    radius = 380.dp.toPx(),
                ),
                radius = 380.dp.toPx(),
                center = Offset(size.width + 40.dp.toPx(), -80.dp.toPx()),
            )
            // The second glow is centered 100dp left of the bounds at 85% of the height, so it
            // shows as a faint wash along the lower-left edge.
            if (style != FinanceAmbientStyle.ENTRY_SHEET) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(surfaceTint.copy(alpha = tintAlpha), Color.Transparent),
                        center = Offset(-100.dp.toPx(), size.height * 0.85f),
                        radius = 340.dp.toPx(),
                    ),
                    radius = 340.dp.toPx(),
                    center = Offset(-100.dp.toPx(), size.height * 0.85f),
                )
            }
        }
}
