/*
 * Describes one category's statistics in one currency over the half-open range from startInclusive
 * to endExclusive, with breakdown slices whose amounts add up to the total.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Instant

/** 分类统计详情。 */
data class StatisticsCategoryDetail(
    val categoryId: String,
    val name: String,
    val systemIdentifier: String?,
    val icon: String?,
    val color: String?,
    val kind: TransactionKind,
    val startInclusive: Instant,
    val endExclusive: Instant,
    val currencyCode: String,
    val breakdown: List<StatisticsCategorySlice>,
    val unsupportedCurrencyRecordCount: Int,
    val customIconPath: String? = null,
) {
    /**
     * Recomputed on every read by adding each slice's amount from zero, so an empty breakdown
     * gives ZERO; slices of 2.50 and 1.25 give 3.75.
     */
    val total: BigDecimal
        get() = breakdown.fold(BigDecimal.ZERO) { sum, slice -> sum.add(slice.amount) }
}
