/*
 * Computes accounting-month date pairs whose start day is configurable and clamped to each month's
 * length.
 */
package com.pridavio.monaura.core.domain

import java.time.LocalDate
import java.time.YearMonth

/** Resolves accounting-month ranges that begin on a configurable day of the month. */
object AccountingMonth {
    /**
     * Days outside 1..31 fall back to 1.
     */
    fun validDay(day: Int): Int = day.takeIf { it in 1..31 } ?: 1

    private fun boundaryDate(day: Int, month: YearMonth): LocalDate =
        month.atDay(minOf(validDay(day), month.lengthOfMonth()))

    /**
     * The end is the next month's boundary; day 31 from January 2023 gives Jan 31 and Feb 28.
     */
    fun startingIn(month: YearMonth, day: Int): Pair<LocalDate, LocalDate> {
        val start = boundaryDate(day, month)
        val end = boundaryDate(day, month.plusMonths(1))
        return start to end
    }

    fun range(today: LocalDate, day: Int, offset: Int = 0): Pair<LocalDate, LocalDate> {
        val current = YearMonth.from(today)
        // Before this month's boundary the period began last month: day 15 on Mar 10 gives Feb 15
        // to Mar 15, and offset then shifts that base.
        val base = if (today < startingIn(current, day).first) current.minusMonths(1) else current
        return startingIn(base.plusMonths(offset.toLong()), day)
    }
}
