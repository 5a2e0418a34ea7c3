/*
 * Converts an account's balance and credit-limit text between currencies using an optional rate
 * snapshot, and looks up a currency's localized display name.
 */
package com.pridavio.monaura.feature.account

import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import java.util.Currency
import java.util.Locale

internal fun convertAccountCurrencyAmounts(
    balance: String,
    creditLimit: String,
    from: String,
    to: String,
    rates: CurrencySettingsSnapshot?,
): AccountCurrencyAmounts {
    if (from == to) return AccountCurrencyAmounts(balance, creditLimit, false)
    var rateUnavailable = false
    fun convert(amount: String): String {
        // Accepts comma decimals; unparseable text, such as "abc", is returned unchanged and does
        // not need a rate.
        val value = amount.replace(',', '.').toBigDecimalOrNull() ?: return amount
        if (value.signum() == 0) return "0"
        val converted = rates?.convert(value, from, to) ?: run {
            rateUnavailable = true
            return amount
        }
        // Drops trailing zeros without exponent notation, so 120.50 becomes 120.5.
        return converted.stripTrailingZeros().toPlainString()
    }
    val converted = AccountCurrencyAmounts(convert(balance), convert(creditLimit), false)
    // A missing rate keeps both amounts in the original currency.
    if (rateUnavailable) {
        return AccountCurrencyAmounts(balance, creditLimit, true)
    }
    return converted
}

/**
 * Currency.getInstance throws for a code it does not recognize.
 */
internal fun accountCurrencyName(code: String, locale: Locale): String =
    Currency.getInstance(code).getDisplayName(locale)
