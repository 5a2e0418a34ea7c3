/*
 * Conversion result; rateUnavailable marks amounts left in their original currency.
 */
package com.pridavio.monaura.feature.account

internal data class AccountCurrencyAmounts(
    val balance: String,
    val creditLimit: String,
    val rateUnavailable: Boolean,
)
