@file:JvmName("MainRepositoryKt")

package com.pridavio.monaura.core.domain

import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/** One year before [today], moved back to the locale's first day of the week. */
fun profileRecordingWindowStart(today: LocalDate, locale: Locale = Locale.getDefault()): LocalDate =
    today
        .minusYears(1)
        .with(TemporalAdjusters.previousOrSame(WeekFields.of(locale).firstDayOfWeek))
