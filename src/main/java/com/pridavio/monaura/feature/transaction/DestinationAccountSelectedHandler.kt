/*
 * Forwards each String it receives unchanged to the view model's onDestinationAccountSelected.
 */
package com.pridavio.monaura.feature.transaction

private class DestinationAccountSelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.onDestinationAccountSelected(value)
    }
}
