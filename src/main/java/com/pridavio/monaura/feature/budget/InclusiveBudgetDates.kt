/*
 * Holds an inclusive date span and turns it into a half-open instant range.
 */
package com.pridavio.monaura.feature.budget

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class InclusiveBudgetDates(
    val start: LocalDate,
    val endInclusive: LocalDate
) {
    val isValid: Boolean get() = !endInclusive.isBefore(start)

    /**
     * The end is the next day's start in the zone, so the whole last date is covered.
     */
    fun toExclusiveRange(zoneId: ZoneId): Pair<Instant, Instant> =
        start.atStartOfDay(zoneId).toInstant() to endInclusive.plusDays(1).atStartOfDay(zoneId).toInstant()
}
