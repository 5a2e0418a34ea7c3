/*
 * Plain expense row with a decimal-string amount and an epoch-millisecond timestamp, not itself a
 * Room entity.
 */
package com.pridavio.monaura.core.database

data class BudgetExpenseRow(
    val id: String,
    val amountDecimal: String,
    val currencyCode: String,
    val timestampEpochMillis: Long
)
