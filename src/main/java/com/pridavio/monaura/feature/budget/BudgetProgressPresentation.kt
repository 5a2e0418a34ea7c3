/*
 * Formats a progress fraction as a locale-aware whole percent, with a dash for missing values and
 * a cap for large ones.
 */
package com.pridavio.monaura.feature.budget

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/** 百分比超过 999% 时显示为 ">999%"。 */
internal fun budgetProgressText(
    fraction: BigDecimal?,
    locale: Locale = Locale.getDefault(),
): String {
    // A missing fraction renders as an em dash instead of a percentage.
    if (fraction == null) return "—"

    val saturation = BigDecimal(999)
    // Negative fractions are clamped to 0%.
    val normalized = fraction.max(BigDecimal.ZERO)
    // Rounds before capping. For example, 9.994 becomes 999 and shows 999%, while 9.995 rounds to
    // 1000 and shows >999%.
    val displayedPercent = normalized.movePointRight(2)
        .setScale(0, RoundingMode.HALF_UP)
    val formatter = NumberFormat.getPercentInstance(locale).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 0
        isGroupingUsed = false
    }
    val rounded = displayedPercent.min(saturation)
    val prefix = if (displayedPercent > saturation) ">" else ""
    // Converts back to a fraction because the percent formatter multiplies by 100.
    return prefix + formatter.format(rounded.movePointLeft(2))
}
