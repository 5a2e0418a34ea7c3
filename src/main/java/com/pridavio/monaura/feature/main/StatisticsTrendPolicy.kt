package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.StatisticsDailyPoint
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import kotlin.math.max

internal fun aggregateStatisticsTrend(
    points: List<StatisticsDailyPoint>,
    period: StatisticsPeriod,
): List<StatisticsDailyPoint> {
    // Empty input gives no buckets. The first and last points set the span, so points are expected
    // in date order.
    if (points.isEmpty()) return emptyList()
    val first = points.first().date
    val days = ChronoUnit.DAYS.between(first, points.last().date)
    // YEAR always buckets by month. CUSTOM does so only past 365 days, and by week past 60.
    val byMonth = period == StatisticsPeriod.YEAR ||
        (period == StatisticsPeriod.CUSTOM && days > 365)
    val byWeek = period == StatisticsPeriod.CUSTOM && days > 60 && !byMonth
    if (!byMonth && !byWeek) return points
    return points.groupBy {
        if (byMonth) it.date.withDayOfMonth(1)
        else first.plusWeeks(ChronoUnit.DAYS.between(first, it.date) / 7)
    }.map { (date, group) ->
        StatisticsDailyPoint(
            date = date,
            income = group.fold(BigDecimal.ZERO) { acc, v -> acc + v.income },
            expense = group.fold(BigDecimal.ZERO) { acc, v -> acc + v.expense },
        )
    }
}

/**
 * Falls back to 1 when the list is empty or nothing is positive, so scaling by it never divides by
 * zero.
 */
internal fun statisticsTrendMaximum(values: List<BigDecimal>): BigDecimal =
    values.maxOrNull()?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE

internal fun statisticsTrendLayout(
    count: Int,
    availableWidth: Float,
    period: StatisticsPeriod,
): StatisticsTrendLayout {
    require(count > 0 && availableWidth > 0f)
    val gap = when (period) {
        StatisticsPeriod.WEEK -> 12f
        StatisticsPeriod.YEAR -> 6f
        StatisticsPeriod.MONTH, StatisticsPeriod.CUSTOM -> 8f
    }
    // With width 300, seven WEEK points and gap 12 get (300 - 96) / 7 ≈ 29.1 each. MONTH and
    // CUSTOM ignore this and stay at 24.
    val fitted = (availableWidth - gap * (count + 1)) / count
    val width = when (period) {
        StatisticsPeriod.WEEK -> max(fitted, 22f)
        StatisticsPeriod.YEAR -> max(fitted, 18f)
        StatisticsPeriod.MONTH, StatisticsPeriod.CUSTOM -> 24f
    }
    return StatisticsTrendLayout(width, gap, count)
}

// ISO week numbering: weeks run Monday–Sunday and week 1 is the one that
// contains 4 January, so a week can start in the previous calendar year.
// The label pairs the ISO week number with its ISO week-based year.
internal fun statisticsWeekLabel(start: LocalDate): Pair<Int, Int> =
    start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) to start.get(IsoFields.WEEK_BASED_YEAR)

// 28 December always falls in the year's last ISO week, so its week number
// is the number of ISO weeks in the year.
internal fun statisticsWeekCount(year: Int): Int =
    LocalDate.of(year, 12, 28).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)

internal fun statisticsPeriodDate(
    period: StatisticsPeriod,
    year: Int,
    index: Int,
): LocalDate? = when (period) {
    StatisticsPeriod.WEEK -> index.takeIf { it in 1..statisticsWeekCount(year) }?.let {
        // The year's first ISO week: the Monday on or before 4 January.
        LocalDate.of(year, 1, 4)
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .plusWeeks((it - 1).toLong())
    }
    StatisticsPeriod.YEAR -> LocalDate.of(year, 1, 1)
    StatisticsPeriod.MONTH -> index.takeIf { it in 1..12 }?.let { LocalDate.of(year, it, 1) }
    StatisticsPeriod.CUSTOM -> null
}
