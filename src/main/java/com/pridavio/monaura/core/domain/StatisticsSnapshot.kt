/*
 * Carries one half-open range's statistics in a single currency, counting records in unsupported
 * currencies.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.Instant

data class StatisticsSnapshot(
    val startInclusive: Instant,
    val endExclusive: Instant,
    val currencyCode: String,
    val income: BigDecimal,
    val expense: BigDecimal,
    val dailyPoints: List<StatisticsDailyPoint>,
    val categorySlices: List<StatisticsCategorySlice>,
    val unsupportedCurrencyRecordCount: Int
) {
    /**
     * Computed on each read: 100 income, 150 expense gives -50.
     */
    val netChange: BigDecimal
        get() = income - expense
}
