/*
 * Starts the view model's option loading from a function object that takes no arguments.
 */
package com.pridavio.monaura.feature.transaction

private class LoadOptionsFunction(
    private val viewModel: TransactionEntryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadOptions()
    }
}
