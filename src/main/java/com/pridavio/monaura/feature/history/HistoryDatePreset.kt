/*
 * Converts a date preset into a start and end Instant pair in the zone of now. The end is
 * exclusive for every preset except the last three months, which ends exactly at now.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.AccountingMonth
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

enum class HistoryDatePreset { TODAY, THIS_WEEK, THIS_MONTH, LAST_THREE_MONTHS }

fun historyPresetRange(
    preset: HistoryDatePreset,
    now: ZonedDateTime,
    monthStartDay: Int = 1,
): Pair<Instant, Instant> {
    val date = now.toLocalDate()
    val zone = now.zone
    return when (preset) {
        HistoryDatePreset.TODAY -> {
            date.atStartOfDay(zone).toInstant() to date.plusDays(1).atStartOfDay(zone).toInstant()
        }
        HistoryDatePreset.THIS_WEEK -> {
            // Weeks start on Monday; a Sunday moves back six days.
            val start = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            start.atStartOfDay(zone).toInstant() to start.plusWeeks(1).atStartOfDay(zone).toInstant()
        }
        HistoryDatePreset.THIS_MONTH -> {
            // Month bounds come from AccountingMonth.range with monthStartDay; its second date is
            // used as the exclusive end.
            val (start, endExclusive) = AccountingMonth.range(
                date,
                monthStartDay,
            )
            start.atStartOfDay(zone).toInstant() to endExclusive.atStartOfDay(zone).toInstant()
        }
        HistoryDatePreset.LAST_THREE_MONTHS -> {
            // This range keeps the time of day instead of snapping to midnight, and minusMonths
            // clamps the day, so 31 May gives the end of February.
            now.minusMonths(3).toInstant() to now.toInstant()
        }
    }
}
