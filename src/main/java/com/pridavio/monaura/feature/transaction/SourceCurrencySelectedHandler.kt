/*
 * Wraps the view model as a CurrencyCode callback, handing each chosen code unchanged to
 * onSourceCurrencySelected.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.model.CurrencyCode

private class SourceCurrencySelectedHandler(
    private val receiver: TransactionEntryViewModel
) : (CurrencyCode) -> Unit {
    override fun invoke(value: CurrencyCode) {
        receiver.onSourceCurrencySelected(value)
    }
}
