/*
 * Pretty-prints raw numeric entry text in the locale's digits, grouping, signs and decimal
 * separator, and returns anything that is not a plain number unchanged.
 */
package com.pridavio.monaura.core.designsystem

import java.math.BigInteger
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

/**
 * Formats partial amount input without collapsing fraction entry mid-keystroke.
 *
 * Keeps a trailing decimal separator visible (e.g. 123.)
 * and preserves trailing zeros as typed (e.g. 0.10 -> 0.10).
 */
fun formatEntryAmount(raw: String, locale: Locale = Locale.getDefault()): String {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return "0"
    // Only optionally signed ASCII digits with at most one dot pass, such as "12", "12.", ".5" or
    // "-3.40"; text such as "1.2.3" or "1e5" is returned trimmed but unformatted.
    if (!trimmed.matches(Regex("""[+-]?(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)"""))) return trimmed

    val symbols = DecimalFormatSymbols.getInstance(locale)
    val negative = trimmed.startsWith('-')
    val positiveNegativeSign = when {
        negative -> symbols.minusSign.toString()
        trimmed.startsWith('+') -> "+"
        else -> ""
    }
    val unsigned = trimmed.removePrefix("-").removePrefix("+")
    // A leading dot leaves parts[0] empty, so ".5" becomes "0" plus ".5".
    val parts = unsigned.split('.', limit = 2)
    val integerFormatted = NumberFormat.getIntegerInstance(locale).format(
        BigInteger(parts[0].ifEmpty { "0" }),
    )
    val fraction = parts.getOrNull(1)
    val fractionPart = if (fraction != null) {
        // Shifts each ASCII digit onto the locale's zero digit, so the typed fraction keeps its
        // length and trailing zeros, and "0.10" stays "0.10" in en-US.
        symbols.decimalSeparator + fraction.map { char ->
            symbols.zeroDigit + (char - '0')
        }.joinToString("")
    } else {
        ""
    }
    return positiveNegativeSign + integerFormatted + fractionPart
}
