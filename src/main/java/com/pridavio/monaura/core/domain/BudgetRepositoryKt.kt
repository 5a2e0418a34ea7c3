/*
 * Computes budget date ranges in a named time zone. currentRange turns a period and the current
 * instant into a half-open range between local midnights. remainingCalendarDays counts the whole
 * local days from today, or from the range start if that is later, up to the range end.
 */
package com.pridavio.monaura.core.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

fun BudgetRange.remainingCalendarDays(now: Instant, timeZoneIdentifier: String): Long {
    // Once the range has ended, the count is zero.
    if (now >= endExclusive) return 0
    val zone = ZoneId.of(timeZoneIdentifier)
    val today = now.atZone(zone).toLocalDate()
    // Example: for a range from the 10th to the 15th, viewing on the 12th counts the 12th to the
    // 14th, giving 3. Viewing before the 10th gives 5.
    val firstIncluded = maxOf(today, startInclusive.atZone(zone).toLocalDate())
    return ChronoUnit.DAYS
        .between(firstIncluded, endExclusive.atZone(zone).toLocalDate())
        .coerceAtLeast(0)
}

fun BudgetPeriod.currentRange(
    now: Instant,
    zoneId: ZoneId,
    customStartInclusive: Instant? = null,
    customEndExclusive: Instant? = null,
    monthStartDay: Int = 1,
): BudgetRange {
    // Both custom bounds are required and the start must come first, otherwise this throws. The
    // now and zone arguments are ignored.
    if (this == BudgetPeriod.CUSTOM) {
        val start = requireNotNull(customStartInclusive)
        val end = requireNotNull(customEndExclusive)
        require(start < end)
        return BudgetRange(start, end)
    }

    var startDate = now.atZone(zoneId).toLocalDate()
    if (this == BudgetPeriod.MONTHLY) {
        // MONTHLY returns early using monthStartDay, so the MONTHLY branches below never run.
        val (rangeStart, rangeEnd) = AccountingMonth.range(startDate, monthStartDay)
        return BudgetRange(
            rangeStart.atStartOfDay(zoneId).toInstant(),
            rangeEnd.atStartOfDay(zoneId).toInstant(),
        )
    }
    startDate = when (this) {
        BudgetPeriod.DAILY -> startDate
        // Weeks start on Monday, so a Sunday maps back six days.
        BudgetPeriod.WEEKLY -> startDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        BudgetPeriod.MONTHLY -> startDate.withDayOfMonth(1)
        BudgetPeriod.YEARLY -> startDate.withDayOfYear(1)
        BudgetPeriod.CUSTOM -> error("handled above")
    }
    val endDate = when (this) {
        BudgetPeriod.DAILY -> startDate.plusDays(1)
        BudgetPeriod.WEEKLY -> startDate.plusWeeks(1)
        BudgetPeriod.MONTHLY -> startDate.plusMonths(1)
        BudgetPeriod.YEARLY -> startDate.plusYears(1)
        BudgetPeriod.CUSTOM -> error("handled above")
    }
    return BudgetRange(
        startDate.atStartOfDay(zoneId).toInstant(),
        endDate.atStartOfDay(zoneId).toInstant(),
    )
}
