/*
 * Wraps the view model as a TransactionAmountFocus callback, passing each focus value unchanged to
 * onAmountFocusChanged.
 */
package com.pridavio.monaura.feature.transaction

private class AmountFocusChangedHandler(
    private val receiver: TransactionEntryViewModel
) : (TransactionAmountFocus) -> Unit {
    override fun invoke(value: TransactionAmountFocus) {
        receiver.onAmountFocusChanged(value)
    }
}
