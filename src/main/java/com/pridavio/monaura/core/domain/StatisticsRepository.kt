/*
 * Loads statistics for half-open instant ranges interpreted in a zone id; the previous-expense
 * lookup defaults to loading a whole snapshot.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Instant

interface StatisticsRepository {
    suspend fun loadSnapshot(
        startInclusive: Instant,
        endExclusive: Instant,
        zoneId: String
    ): StatisticsSnapshot

    suspend fun loadPreviousExpense(
        startInclusive: Instant,
        endExclusive: Instant,
        zoneId: String,
        currencyCode: String
    ): BigDecimal? {
        val snapshot = loadSnapshot(startInclusive, endExclusive, zoneId)
        // Returns null rather than an amount in another currency, so a snapshot in EUR asked for
        // USD gives null and callers never compare mixed currencies.
        return if (snapshot.currencyCode == currencyCode) snapshot.expense else null
    }

    suspend fun loadCategoryDetail(
        categoryId: String?,
        kind: TransactionKind,
        startInclusive: Instant,
        endExclusive: Instant
    ): StatisticsCategoryDetail?
}
