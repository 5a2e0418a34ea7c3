/*
 * Holds one transaction's amount as a decimal string, with its kind, currency, status and
 * statistics-exclusion flag.
 */
package com.pridavio.monaura.core.database

data class TransactionAmountRow(
    val amountDecimal: String,
    val kind: String,
    val currencyCode: String,
    val statusCode: String,
    val isExcludedFromStatistics: Boolean,
)
