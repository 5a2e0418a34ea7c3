/*
 * Turns the held view model's dismissMutationError into a no-argument callback.
 */
package com.pridavio.monaura.feature.main

private class DismissMutationErrorAction(private val viewModel: StatisticsCalendarViewModel) :
    () -> Unit {
    override fun invoke() = viewModel.dismissMutationError()
}
