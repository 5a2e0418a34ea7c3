/*
 * Passes each chosen YearMonth to the held view model's selectMonth as a callback.
 */
package com.pridavio.monaura.feature.main

import java.time.YearMonth

private class SelectMonthAction(private val viewModel: StatisticsCalendarViewModel) :
    (YearMonth) -> Unit {
    override fun invoke(month: YearMonth) = viewModel.selectMonth(month)
}
