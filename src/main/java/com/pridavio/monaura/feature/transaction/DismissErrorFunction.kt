/*
 * Exposes the view model's error dismissal as a function object with no arguments.
 */
package com.pridavio.monaura.feature.transaction

private class DismissErrorFunction(
    private val viewModel: TransactionEntryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissError()
    }
}
