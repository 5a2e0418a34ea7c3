/*
 * Bundles one evaluation's results: account balances, grouped statistics, per-budget spending, and
 * visible and statistics-eligible transaction IDs.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.Money

data class LedgerEvaluation(
    val accountBalances: Map<String, Money>,
    val statistics: Map<StatisticsKey, StatisticsValue>,
    val budgetSpending: Map<String, Money>,
    val visibleTransactionIds: Set<String>,
    val statisticsEligibleTransactionIds: Set<String>,
)
