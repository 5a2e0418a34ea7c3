/*
 * Pure date helpers: they turn a period and offset into a half-open date range, and they turn a
 * picked date into an offset from the current period.
 */
@file:JvmName("StatisticsViewModelKt")

package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.AccountingMonth
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * The offset counts whole periods away from the one containing `today`. For example, on a
 * Wednesday, WEEK with -1 returns the previous Monday paired with this Monday.
 */
internal fun statisticsPeriodRange(
    period: StatisticsPeriod,
    offset: Int,
    customStart: LocalDate,
    customEndInclusive: LocalDate,
    today: LocalDate,
    monthStartDay: Int = 1,
): Pair<LocalDate, LocalDate> =
    when (period) {
        StatisticsPeriod.WEEK -> {
            val start =
                today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(offset.toLong())
            start to start.plusWeeks(1)
        }

        StatisticsPeriod.MONTH -> AccountingMonth.range(today, monthStartDay, offset)
        StatisticsPeriod.YEAR -> {
            val start = today.withDayOfYear(1).plusYears(offset.toLong())
            start to start.plusYears(1)
        }

        // The inclusive custom end is made exclusive by adding one day.
        StatisticsPeriod.CUSTOM ->
            customStart to customEndInclusive.plusDays(1)
    }

internal fun statisticsPeriodJumpOffset(
    period: StatisticsPeriod,
    currentStart: LocalDate,
    selected: LocalDate,
): Int =
    when (period) {
        StatisticsPeriod.WEEK ->
            ChronoUnit.WEEKS.between(
                currentStart.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
                selected.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
            ).toInt()

        // This counts calendar months and ignores the accounting-month start day.
        StatisticsPeriod.MONTH ->
            ChronoUnit.MONTHS.between(
                currentStart.withDayOfMonth(1),
                selected.withDayOfMonth(1),
            ).toInt()

        StatisticsPeriod.YEAR -> selected.year - currentStart.year
        // Custom ranges have no offset.
        StatisticsPeriod.CUSTOM -> 0
    }
