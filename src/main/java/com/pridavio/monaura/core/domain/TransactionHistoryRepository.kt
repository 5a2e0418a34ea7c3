/*
 * Defines the suspend data-access contract for transaction history: filter options, counts, a
 * summary in a base currency, cursor-based pages, single details, settlement recording and a
 * deleted flag. Batch work runs as a chain: batchSelectionIds gives ids, prepareBatch turns ids
 * into a plan, and applyBatch carries the plan out. homeTransactionFilter builds the default date
 * range used with these calls.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.time.Clock
import java.time.LocalDate

interface TransactionHistoryRepository {
    suspend fun loadOptions(): TransactionHistoryOptions
    suspend fun loadCount(filter: TransactionHistoryFilter): Int
    suspend fun loadSummary(
        filter: TransactionHistoryFilter,
        baseCurrencyCode: String,
    ): TransactionHistorySummary

    /**
     * With the defaults, this asks for the first 50 items with no anchor. OLDER and NEWER continue
     * from a cursor.
     */
    suspend fun loadPage(
        filter: TransactionHistoryFilter,
        direction: TransactionPageDirection = TransactionPageDirection.INITIAL,
        anchor: TransactionHistoryCursor? = null,
        limit: Int = 50,
    ): TransactionHistoryPage

    suspend fun loadDetail(id: String): TransactionHistoryItem?

    suspend fun recordSettlement(
        id: String,
        status: TransactionStatus,
        accountId: String,
        amount: BigDecimal,
    )

    suspend fun setDeleted(id: String, deleted: Boolean)

    /**
     * These default bodies call error(), which throws IllegalStateException, so batch calls work
     * only where an implementation overrides them.
     */
    suspend fun batchSelectionIds(filter: TransactionHistoryFilter): Set<String> =
        error("Batch selection unavailable")

    suspend fun prepareBatch(
        ids: Set<String>,
        action: TransactionBatchAction,
        targetId: String? = null,
    ): TransactionBatchPlan = error("Batch unavailable")

    /**
     * A non-null result is the token that undoBatchDeletion later takes.
     */
    suspend fun applyBatch(plan: TransactionBatchPlan): TransactionBatchDeletion? =
        error("Batch unavailable")

    suspend fun undoBatchDeletion(token: TransactionBatchDeletion): Unit =
        error("Batch unavailable")
}

/**
 * Both ends are midnights in the clock's zone, so the range covers all of today and reaches back
 * three months.
 */
fun homeTransactionFilter(clock: Clock = Clock.systemDefaultZone()): TransactionHistoryFilter {
    val today = LocalDate.now(clock)
    return TransactionHistoryFilter(
        startInclusive = today.minusMonths(3).atStartOfDay(clock.zone).toInstant(),
        endExclusive = today.plusDays(1).atStartOfDay(clock.zone).toInstant(),
    )
}
