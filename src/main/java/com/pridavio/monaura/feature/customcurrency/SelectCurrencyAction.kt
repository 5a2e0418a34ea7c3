/*
 * Adapts the view model's currency selection into a callback that takes the chosen currency code.
 */
package com.pridavio.monaura.feature.customcurrency

import com.pridavio.monaura.core.model.CurrencyCode

internal class SelectCurrencyAction(
    private val viewModel: CustomCurrencyViewModel,
) : (CurrencyCode) -> Unit {
    override fun invoke(code: CurrencyCode) = viewModel.selectCurrency(code)
}
