/*
 * Bundles one account with its monthly income and expense, current-cycle expense, trend series,
 * transaction count and recent items; the monthly date bounds default to null.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.LocalDate

data class AccountDetailSnapshot(
    val account: ManagedAccount,
    val monthlyIncome: BigDecimal,
    val monthlyExpense: BigDecimal,
    val currentCycleExpense: BigDecimal,
    val trendValues: List<BigDecimal>,
    val transactionCount: Int,
    val recentTransactions: List<TransactionHistoryItem>,
    val monthlyStart: LocalDate? = null,
    val monthlyEndInclusive: LocalDate? = null
)
