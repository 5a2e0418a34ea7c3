/*
 * Plain row linking a signed amount string and its epoch-millis time to an account id and currency
 * code.
 */
package com.pridavio.monaura.core.database

data class AccountTrendMovementRow(
    val accountId: String,
    val currencyCode: String,
    val signedAmountDecimal: String,
    val timestampEpochMillis: Long,
)
