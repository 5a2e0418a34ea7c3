/*
 * Holds one day's receipt input: issue instant, date and zone, base currency code, transaction
 * rows, and precomputed income and expense totals.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.TransactionHistoryItem
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class DailyReceiptSnapshot(
    val issuedAt: Instant,
    val date: LocalDate,
    val zoneId: ZoneId,
    val baseCurrencyCode: String,
    val transactions: List<TransactionHistoryItem>,
    val totalIncome: BigDecimal,
    val totalExpense: BigDecimal,
    val totalTransactionCount: Int = transactions.size,
) {
    /**
     * Recomputed on every read and can go negative: income 120.00 and expense 145.50 give -25.50.
     */
    val netTotal: BigDecimal
        get() = totalIncome.subtract(totalExpense)
}
