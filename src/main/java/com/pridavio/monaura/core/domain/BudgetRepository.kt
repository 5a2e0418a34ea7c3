/*
 * Defines the suspending storage contract for budgets. create returns the new budget's id, and the
 * other writes and loads take that id. loadTransactions pages through history from an optional
 * cursor in the chosen direction, 50 entries by default. loadWidgetChart is the only method with a
 * body, and it is built on loadBudget.
 */
package com.pridavio.monaura.core.domain

import java.time.Instant
import java.time.ZoneId

interface BudgetRepository {
    suspend fun create(draft: BudgetDraft): String
    suspend fun update(id: String, draft: BudgetDraft)
    suspend fun setCover(id: String, path: String?)
    suspend fun setStatus(id: String, status: BudgetStatus)
    suspend fun delete(id: String)
    suspend fun reorder(orderedIds: List<String>)
    suspend fun loadManagement(): BudgetManagementSnapshot
    suspend fun loadBudget(id: String): ManagedBudget?
    suspend fun loadTransactions(
        id: String,
        direction: TransactionPageDirection = TransactionPageDirection.INITIAL,
        anchor: TransactionHistoryCursor? = null,
        limit: Int = 50,
    ): TransactionHistoryPage?

    suspend fun loadWidgetChart(id: String, at: Instant): List<BudgetTrendBucket> {
        // An unknown id yields an empty chart, not null.
        val budget = loadBudget(id) ?: return emptyList()
        // Start of the local day after `at`, in the budget's time zone.
        val limit = at.atZone(ZoneId.of(budget.timeZoneIdentifier))
            .toLocalDate()
            .plusDays(1)
            .atStartOfDay(ZoneId.of(budget.timeZoneIdentifier))
            .toInstant()
        // Buckets that end exactly at that midnight are kept. Any bucket that reaches into a later
        // day is dropped.
        return budget.trend.filter { it.endExclusive <= limit }
    }
}
