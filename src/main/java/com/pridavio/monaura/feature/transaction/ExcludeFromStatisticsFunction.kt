/*
 * Forwards each exclude-from-statistics toggle value, true or false, to the view model's change
 * handler.
 */
package com.pridavio.monaura.feature.transaction

private class ExcludeFromStatisticsFunction(
    private val viewModel: TransactionEntryViewModel
) : (Boolean) -> Unit {
    override fun invoke(isExcluded: Boolean) {
        viewModel.onExcludeFromStatisticsChanged(isExcluded)
    }
}
