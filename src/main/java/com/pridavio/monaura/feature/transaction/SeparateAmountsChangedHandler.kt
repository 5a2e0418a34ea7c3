/*
 * Forwards each Boolean toggle value unchanged to the view model's onSeparateAmountsChanged.
 */
package com.pridavio.monaura.feature.transaction

private class SeparateAmountsChangedHandler(
    private val receiver: TransactionEntryViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.onSeparateAmountsChanged(value)
    }
}
