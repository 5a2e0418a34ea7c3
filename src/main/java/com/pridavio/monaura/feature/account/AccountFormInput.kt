/*
 * Parses account form amounts and clamps day-of-month input typed as free text.
 */
package com.pridavio.monaura.feature.account

import java.math.BigDecimal

internal fun parseAccountFormAmounts(
    balance: String,
    limit: String,
    credit: Boolean,
): AccountFormAmounts? {
    fun parse(value: String): BigDecimal? =
        value.replace(',', '.').toBigDecimalOrNull()

    val parsedBalance = if (balance.isBlank()) {
        BigDecimal.ZERO
    } else {
        parse(balance) ?: return null
    }
    // Only credit accounts may hold a negative balance.
    if (!credit && parsedBalance.signum() < 0) return null

    val parsedCreditLimit = if (credit && limit.isNotBlank()) {
        // A malformed or negative limit rejects the whole form.
        parse(limit)?.takeIf { it.signum() >= 0 } ?: return null
    } else {
        null
    }

    return AccountFormAmounts(parsedBalance, parsedCreditLimit)
}

internal fun accountDigits(value: String): String =
    value.mapNotNull { it.digitToIntOrNull() }.joinToString("")

internal fun accountDayInput(value: String): String {
    val digits = accountDigits(value).trimStart('0')
    // All-zero input such as "00" becomes day 1; input with no digits clears the field.
    if (digits.isEmpty()) return if (value.any(Char::isDigit)) "1" else ""
    // Int overflow falls back to 31, and "45" clamps to 31.
    val day = digits.toIntOrNull() ?: 31
    return day.coerceIn(1, 31).toString()
}
