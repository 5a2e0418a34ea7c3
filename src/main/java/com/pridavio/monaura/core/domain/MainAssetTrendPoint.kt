/*
 * One trend-series point: a BigDecimal value at an Instant boundary.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.Instant

data class MainAssetTrendPoint(
    val boundary: Instant,
    val value: BigDecimal,
)
