/*
 * Plain row, not a Room entity, holding an id, an epoch-millis time, a kind string and a signed
 * amount stored as text.
 */
package com.pridavio.monaura.core.database

data class AccountIncomeExpenseRow(
    val id: String,
    val timestampEpochMillis: Long,
    val kind: String,
    val signedAmountDecimal: String,
)
