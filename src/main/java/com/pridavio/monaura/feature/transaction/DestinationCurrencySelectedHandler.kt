/*
 * Wraps the view model as a CurrencyCode callback, so each chosen code goes unchanged to
 * onDestinationCurrencySelected.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.model.CurrencyCode

private class DestinationCurrencySelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (CurrencyCode) -> Unit {
    override fun invoke(value: CurrencyCode) {
        receiver.onDestinationCurrencySelected(value)
    }
}
