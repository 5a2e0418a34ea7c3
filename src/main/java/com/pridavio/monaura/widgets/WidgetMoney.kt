package com.pridavio.monaura.widgets

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency

/**
 * Currency-aware money text for widgets. Compact mode falls back to an
 * engineering form when the formatted amount would be too long.
 */
internal object WidgetMoney {
    fun full(value: BigDecimal, code: String): String {
        val fmt = NumberFormat.getCurrencyInstance().apply {
            currency = Currency.getInstance(code)
            val scale = CurrencyCode.valueOf(code).minorUnitScale
            minimumFractionDigits = scale
            maximumFractionDigits = scale
            // With half-even rounding at two digits, 2.345 shows as 2.34 and 2.355 as 2.36.
            roundingMode = RoundingMode.HALF_EVEN
        }
        return fmt.format(value)
    }

    fun compact(value: BigDecimal, code: String): String {
        val full = full(value, code)
        // Shorten the prefixed symbols to the bare ones.
        val short = full.replace("CN¥", "¥").replace("US$", "$")
        // The 14-character limit applies after the symbols are shortened, so more amounts keep
        // their full form.
        if (short.length <= 14) return short
        // Too long: three significant digits in engineering notation.
        return "≈" + value.round(
            java.math.MathContext(3, RoundingMode.HALF_EVEN),
        ).toEngineeringString()
    }

    /** value/max clamped to [0, 1] for arc/bar drawing. */
    fun fraction(value: BigDecimal, max: BigDecimal): Float {
        // A zero or negative max would divide by zero or flip the arc, so it draws empty instead.
        if (max.signum() <= 0) return 0f
        // For example, 150 over 100 gives 1.5, which is clamped to a full arc of 1.
        return value.divide(max, 8, RoundingMode.HALF_UP).toFloat().coerceIn(0f, 1f)
    }

    /**
     * value/max as a whole percentage label. Overshoot is allowed (>100%);
     * ratios above 9.99 are shown as ">999%". No max → a dash.
     */
    fun percent(value: BigDecimal, max: BigDecimal): String {
        if (max.signum() <= 0) return "—"
        // A negative value shows as 0% rather than a minus percentage.
        val ratio = value.divide(max, 8, RoundingMode.HALF_UP).coerceAtLeast(BigDecimal.ZERO)
        val fmt = NumberFormat.getPercentInstance().apply {
            maximumFractionDigits = 0
            roundingMode = RoundingMode.HALF_UP
        }
        // NumberFormat percent multiplies by 100, so cap the ratio first.
        return if (ratio > BigDecimal("9.99")) ">" + fmt.format(BigDecimal("9.99")) else fmt.format(ratio)
    }
}
