/*
 * Passes each chosen LocalDate to the held view model's selectDay.
 */
package com.pridavio.monaura.feature.main

import java.time.LocalDate

private class SelectDayAction(private val viewModel: StatisticsCalendarViewModel) :
    (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) = viewModel.selectDay(date)
}
