/*
 * Pairs a Float fraction with an exact BigDecimal cumulative amount for one trend point.
 */
package com.pridavio.monaura.feature.budget

import java.math.BigDecimal

data class BudgetTrendCoordinate(
    val fraction: Float,
    val cumulative: BigDecimal,
)
