/*
 * Pairs a signed amount, kept as a decimal string, with its currency code.
 */
package com.pridavio.monaura.core.database

data class TransactionNetAmountRow(
    val signedAmountDecimal: String,
    val currencyCode: String,
)
