/*
 * Formats an axis value so that magnitudes of a million or more use scientific notation and
 * smaller ones become whole numbers.
 */
package com.pridavio.monaura.feature.main

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun statisticsAxisLabel(value: BigDecimal, locale: Locale = Locale.getDefault()): String {
    val scientific = value.abs() >= BigDecimal("1000000")
    // For example, 2500000 gives 2.5E6 and 1234.6 gives 1235, using the locale's symbols.
    val pattern = if (scientific) "0.#E0" else "0"
    return DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value)
}
