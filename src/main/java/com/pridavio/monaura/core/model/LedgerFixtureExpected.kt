/*
 * Holds the expected results for one ledger fixture: account balances, statistics, budgets, and
 * which transaction ids should be visible or statistics-eligible.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LedgerFixtureExpected(
    val schemaVersion: Int,
    val fixtureId: String,
    val accountBalances: List<ExpectedAccountBalance>,
    val statistics: ExpectedStatistics,
    val budgets: List<ExpectedBudget>,
    val visibleTransactionIds: List<String>,
    val statisticsEligibleTransactionIds: List<String>,
)
