/*
 * Turns earnings settings into amounts and pieces. parse checks typed amounts, and snapshot
 * prorates the monthly amount up to the current second of today's work span. money then splits a
 * minor-unit total into denomination pieces. mode picks the 0/1/2 motion level that
 * EarningsPhysics reads.
 */
package com.pridavio.monaura.feature.main.earnings

import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormatSymbols
import java.time.YearMonth
import java.time.ZonedDateTime

object EarningsPlan {
    /**
     * JPY, KRW and VND use no decimals; every other code uses two.
     */
    fun digits(code: CurrencyCode): Int {
        return if (code.name in setOf("JPY", "KRW", "VND")) 0 else 2
    }

    fun scale(code: CurrencyCode): Long {
        return if (digits(code) == 0) 1L else 100L
    }

    /** Parses a positive amount written with the given decimal separator; returns null when invalid. */
    fun parse(
        raw: String,
        code: CurrencyCode,
        separator: Char = DecimalFormatSymbols.getInstance().decimalSeparator
    ): BigDecimal? {
        // Example with separator ',': "12,5" becomes 12.5, while "12,345" fails the digit limit.
        // "," fails because it has no digit, and "0" fails the positivity check.
        val text = raw.trim().replace(separator, '.')
        if (!text.matches(Regex("[0-9]*(\\.[0-9]*)?")) ||
            text.none(Char::isDigit) ||
            text.substringAfter('.', "").length > digits(code)
        ) return null
        return text.toBigDecimalOrNull()?.takeIf {
            it.signum() > 0 && it <= BigDecimal("999999999.99")
        }
    }

    fun snapshot(
        settings: EarningsSettings,
        now: ZonedDateTime = ZonedDateTime.now()
    ): EarningsSnapshot {
        require(settings.valid)
        val date = now.toLocalDate()
        val month = YearMonth.from(date)
        // Counts the days in the whole month whose ISO weekday (1 = Monday) is in the settings;
        // with none, the require below throws.
        val workdays = (1..month.lengthOfMonth()).count {
            month.atDay(it).dayOfWeek.value in settings.weekdays
        }
        require(workdays > 0)
        if (date.dayOfWeek.value !in settings.weekdays) {
            return EarningsSnapshot(0L, workdays, EarningsPhase.REST, 0, 0, 0, 0, date)
        }
        val second = now.toLocalTime().toSecondOfDay()
        val span = (settings.end - settings.start) * 60
        // start and end are minutes of the day, compared here in seconds.
        val worked = (second - settings.start * 60).coerceIn(0, span)
        val phase = when {
            second < settings.start * 60 -> EarningsPhase.WAITING
            second >= settings.end * 60 -> EarningsPhase.FINISHED
            else -> EarningsPhase.WORKING
        }
        // Example: a monthly 3000 in a two-digit currency, 20 workdays and hours 540–1020 give a
        // span of 28800 s. At 13:00, worked is 14400, so 3000·100·14400/(20·28800) = 7500 minor
        // units. The result is rounded down.
        val minors = settings.monthly.multiply(scale(settings.currency).toBigDecimal())
            .multiply(worked.toBigDecimal())
            .divide(
                (workdays.toLong() * span).toBigDecimal(),
                0,
                RoundingMode.DOWN
            )
            .longValueExact()
        return EarningsSnapshot(
            minor = minors,
            days = workdays,
            phase = phase,
            elapsed = worked,
            remaining = span - worked,
            untilStart = (settings.start * 60 - second).coerceAtLeast(0),
            duration = span,
            day = date
        )
    }

    fun money(
        minor: Long,
        currency: CurrencyCode,
        coins: Boolean = true
    ): EarningsMoneyPlan {
        // Units run from largest value down, with ties ordered by kind. distinctBy keeps only the
        // first unit of each value.
        val units = CurrencyDenominationCatalog.forCurrency(currency)
            .sortedWith(
                compareByDescending<CurrencyDenomination> { BigDecimal(it.value) }
                    .thenBy(CurrencyDenomination::kind)
            )
            .distinctBy { BigDecimal(it.value).stripTrailingZeros() }
        val note = units.firstOrNull { it.kind == CurrencyDenominationKind.NOTE }
        var remaining = minor.coerceAtLeast(0L)
        var coinOnly = 0L
        var overflow = 0L
        val result = buildList {
            for (unit in units) {
                val unitMinor = BigDecimal(unit.value)
                    .multiply(scale(currency).toBigDecimal())
                    .longValueExact()
                // Greedy split: the remainder carries on to smaller units.
                val exact = remaining / unitMinor
                remaining %= unitMinor
                if (!coins && unit.kind == CurrencyDenominationKind.COIN) {
                    // With coins off, coin value is not shown but is returned with the leftover
                    // remainder.
                    coinOnly += exact * unitMinor
                    continue
                }
                // Only the largest note is capped; the rest is reported as overflow.
                val shown = if (unit == note) exact.coerceAtMost(40L) else exact
                // Example: 5000.00 with a largest note of 100 gives exact = 50 and shown = 40, so
                // 4000.00 goes to overflow.
                overflow += (exact - shown) * unitMinor
                repeat(shown.toInt()) { add(EarningsPiece(unit, unitMinor)) }
            }
        }
        return EarningsMoneyPlan(result, remaining + coinOnly, overflow)
    }

    fun mode(thermal: Int, power: Boolean, reduce: Boolean, previous: Int = 0): Int {
        if (reduce || thermal >= 4) return 2
        // Thermal level 2 keeps mode 1 only after a reduced previous mode, so the mode does not
        // flip back and forth around that level.
        return if (power || thermal >= 3 || (thermal == 2 && previous > 0)) {
            1
        } else 0
    }
}
