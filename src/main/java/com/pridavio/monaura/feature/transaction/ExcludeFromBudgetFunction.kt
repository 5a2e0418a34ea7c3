/*
 * Forwards each exclude-from-budget toggle value, true or false, to the view model's change
 * handler.
 */
package com.pridavio.monaura.feature.transaction

private class ExcludeFromBudgetFunction(
    private val viewModel: TransactionEntryViewModel
) : (Boolean) -> Unit {
    override fun invoke(isExcluded: Boolean) {
        viewModel.onExcludeFromBudgetChanged(isExcluded)
    }
}
