/*
 * Wraps the view model's amount handler as a one-argument function object that takes the amount
 * text.
 */
package com.pridavio.monaura.feature.transaction

private class AmountChangedFunction(
    private val viewModel: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(amount: String) {
        viewModel.onAmountChanged(amount)
    }
}
