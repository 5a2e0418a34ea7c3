/*
 * Turns the held view model's refresh into a no-argument callback.
 */
package com.pridavio.monaura.feature.main

private class RefreshAction(private val viewModel: StatisticsCalendarViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
