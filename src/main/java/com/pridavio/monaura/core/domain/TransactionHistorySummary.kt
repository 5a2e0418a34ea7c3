/*
 * Holds income, expense, net change and item count in one currency code. empty() returns all zeros
 * and defaults the currency code to CNY.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal

data class TransactionHistorySummary(
    val income: BigDecimal,
    val expense: BigDecimal,
    val netChange: BigDecimal,
    val count: Int,
    val currencyCode: String,
) {
    companion object {
        fun empty(currencyCode: String = "CNY") =
            TransactionHistorySummary(
                income = BigDecimal.ZERO,
                expense = BigDecimal.ZERO,
                netChange = BigDecimal.ZERO,
                count = 0,
                currencyCode = currencyCode,
            )
    }
}
