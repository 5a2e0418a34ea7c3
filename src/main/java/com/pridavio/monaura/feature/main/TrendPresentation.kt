/*
 * Bundles a trend's computed figures, its direction and its chart points into one value for
 * display.
 */
package com.pridavio.monaura.feature.main

import java.math.BigDecimal
import java.time.Instant

data class TrendPresentation(
    val startBoundary: Instant?,
    val startValue: BigDecimal?,
    val endValue: BigDecimal?,
    val change: BigDecimal?,
    val percentage: BigDecimal?,
    val direction: TrendDirection,
    val normalizedY: List<Float>,
)
