/*
 * Holds one budget's settings together with the spending computed for its date range, and derives
 * from them the amount left and whether that range contains the present moment.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.Instant

data class ManagedBudget(
    val id: String,
    val name: String,
    val amount: BigDecimal,
    val currencyCode: String,
    val accountScope: String,
    val categoryScope: String,
    val includeDescendants: Boolean,
    val timeZoneIdentifier: String,
    val period: BudgetPeriod,
    val status: BudgetStatus,
    val alertThreshold: Double,
    val isAlertEnabled: Boolean,
    val sortOrder: Int,
    val notes: String?,
    val customStartInclusive: Instant?,
    val customEndExclusive: Instant?,
    val updatedAt: Instant?,
    val accountIds: List<String>,
    val accountNames: List<String>,
    val categoryIds: List<String>,
    val categoryNames: List<String>,
    val range: BudgetRange,
    val spent: BigDecimal,
    val trend: List<BudgetTrendBucket>,
    val transactionCount: Int,
    val recentTransactions: List<TransactionHistoryItem>,
    val color: String = "#B4873D",
    val cardCoverImagePath: String? = null,
) {
    /**
     * Can go negative when spending exceeds the budget: an amount of 100 with 120 spent gives -20.
     */
    val remaining: BigDecimal
        get() = amount.subtract(spent)

    val isCurrent: Boolean
        get() {
            // Reads the clock on each access, so two reads can disagree.
            val now = Instant.now()
            // Half-open range: the start instant counts as current, the end instant does not.
            return now >= range.startInclusive && now < range.endExclusive
        }
}
