/*
 * Wraps a BigDecimal amount. Every instance other than ZERO is built through from, which strips
 * trailing zeros and rejects values over 38 digits. Arithmetic results pass through from again, so
 * the cap is rechecked after each operation. Currency rounding happens only when rounded or
 * positive is called.
 */
package com.pridavio.monaura.core.model

import java.math.BigDecimal
import java.math.RoundingMode

class Money private constructor(private val decimal: BigDecimal) : Comparable<Money> {
    val canonical: String
        get() = decimal.toPlainString()

    /**
     * Rounds HALF_UP to the minor-unit scale, then from strips zeros again: 2.345 at scale 2 gives
     * 2.35, and 2.50 gives 2.5.
     */
    fun rounded(currency: CurrencyCode): Money = from(
        decimal.setScale(currency.minorUnitScale, RoundingMode.HALF_UP),
    )

    /**
     * Checks the sign after rounding, so 0.004 at scale 2 is rejected.
     */
    fun positive(currency: CurrencyCode): Money =
        rounded(currency).also {
            require(it > ZERO) { "Money amount must be positive after rounding" }
        }

    fun toBigDecimal(): BigDecimal = decimal

    operator fun plus(other: Money): Money = from(decimal.add(other.decimal))
    operator fun minus(other: Money): Money = from(decimal.subtract(other.decimal))
    operator fun unaryMinus(): Money = from(decimal.negate())
    operator fun times(multiplier: Int): Money = from(decimal * BigDecimal.valueOf(multiplier.toLong()))

    override fun compareTo(other: Money): Int = decimal.compareTo(other.decimal)
    /**
     * Equality is by value, so 1.0 equals 1.00; hashCode strips zeros to match.
     */
    override fun equals(other: Any?): Boolean = other is Money && decimal.compareTo(other.decimal) == 0
    override fun hashCode(): Int = decimal.stripTrailingZeros().hashCode()
    override fun toString(): String = canonical

    companion object {
        const val MAXIMUM_DIGITS = 38
        private val DECIMAL_PATTERN = Regex("^-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?$")
        val ZERO: Money = Money(BigDecimal.ZERO)

        fun parse(value: String): Money {
            require(DECIMAL_PATTERN.matches(value)) { "Invalid canonical decimal: $value" }
            return from(BigDecimal(value))
        }

        fun parseInput(value: String): Money {
            val text = value.trim()
            // Unlike parse, trims whitespace and accepts a plus sign, leading zeros, "5." and
            // ".5".
            require(text.matches(Regex("^[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)$"))) {
                "Invalid decimal input"
            }
            return from(BigDecimal(text))
        }

        fun from(value: BigDecimal): Money {
            // Zero maps to BigDecimal.ZERO rather than being stripped; 1.2300 becomes 1.23.
            val normalized = if (value.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else value.stripTrailingZeros()
            // Count only the digits of the plain representation, ignoring sign and decimal point
            val digits = normalized.toPlainString().count { it.isDigit() }
            // 1E+3 counts as plain 1000, which is four digits.
            require(digits <= MAXIMUM_DIGITS) { "Money exceeds the portable decimal range" }
            return Money(normalized)
        }
    }
}

fun currencyFractionDigits(code: String): Int = CurrencyCode.valueOf(code).minorUnitScale
