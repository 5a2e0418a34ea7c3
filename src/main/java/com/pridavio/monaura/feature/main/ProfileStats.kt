package com.pridavio.monaura.feature.main

import java.time.LocalDate

/** Local bookkeeping facts for a reference date. */
internal data class ProfileStats(
    val referenceDate: LocalDate,
    val bookkeepingDays: Int,
    val currentMonthDays: Int,
    val longestStreak: Int,
    val recordedDates: Set<LocalDate>,
)
