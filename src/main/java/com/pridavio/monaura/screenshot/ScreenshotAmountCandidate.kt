/*
 * Holds one parsed amount with its semantic score and optional screen box; score adds a visual
 * bonus so taller, larger-per-digit amounts outrank small print.
 */
package com.pridavio.monaura.screenshot

import java.math.BigDecimal
import kotlin.math.sqrt

data class ScreenshotAmountCandidate(
    val value: BigDecimal,
    val semanticScore: Int,
    val bounds: ScreenshotBounds?,
    val digits: Int,
    val uncertain: Boolean = false,
) {
    val visualScore: Double
        get() = bounds?.let {
            // Height 0.05 alone contributes sqrt(1) × 60 = 60, and a candidate with no bounds gets
            // 0.
            sqrt((it.height / 0.05f).toDouble()) * 60.0 +
                sqrt((it.width * it.height / digits.coerceAtLeast(1) / 0.003f).toDouble()) * 20.0
        } ?: 0.0

    val score: Double
        get() = semanticScore + visualScore
}
