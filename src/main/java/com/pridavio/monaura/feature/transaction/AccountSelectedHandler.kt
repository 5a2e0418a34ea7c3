/*
 * Adapts a String callback by handing each value to the view model's onAccountSelected.
 */
package com.pridavio.monaura.feature.transaction

private class AccountSelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.onAccountSelected(value)
    }
}
