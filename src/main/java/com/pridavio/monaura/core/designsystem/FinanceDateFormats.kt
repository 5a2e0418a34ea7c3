/*
 * Builds locale-aware short date and date-time formatters that always print a four-digit year. A
 * caller can also force a 12- or 24-hour clock by building a pattern from the platform's
 * best-pattern lookup and appending it to the date formatter.
 */
package com.pridavio.monaura.core.designsystem

import android.text.format.DateFormat
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

fun financeDateFormatter(locale: Locale = Locale.getDefault()): DateTimeFormatter =
    financialFormatter(locale, includeTime = false)

fun financeDateTimeFormatter(
    locale: Locale = Locale.getDefault(),
    is24Hour: Boolean? = null,
): DateTimeFormatter {
    // With no preference given, the locale's own short time style decides the clock format.
    if (is24Hour == null) return financialFormatter(locale, includeTime = true)
    // The "Hm" skeleton gives a 24-hour pattern and "hm" a 12-hour one, each arranged for the
    // locale.
    val timePattern = DateFormat.getBestDateTimePattern(locale, if (is24Hour) "Hm" else "hm")
    return DateTimeFormatterBuilder()
        .append(financeDateFormatter(locale))
        .appendLiteral(" ")
        .appendPattern(timePattern)
        .toFormatter(locale)
}

private fun financialFormatter(locale: Locale, includeTime: Boolean): DateTimeFormatter {
    val timeStyle = if (includeTime) FormatStyle.SHORT else null
    val localizedPattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.SHORT,
        timeStyle,
        IsoChronology.INSTANCE,
        locale,
    )
    // Any run of y is widened, so the pattern "M/d/yy" becomes "M/d/yyyy".
    val fixedYearPattern = localizedPattern.replace(Regex("y+"), "yyyy")
    return DateTimeFormatter.ofPattern(fixedYearPattern, locale)
}
