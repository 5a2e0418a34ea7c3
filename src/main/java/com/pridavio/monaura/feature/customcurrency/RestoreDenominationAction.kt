/*
 * Adapts the view model's restore operation into a callback that takes the denomination to
 * restore.
 */
package com.pridavio.monaura.feature.customcurrency

import com.pridavio.monaura.core.domain.CurrencyDenomination

internal class RestoreDenominationAction(
    private val viewModel: CustomCurrencyViewModel,
) : (CurrencyDenomination) -> Unit {
    override fun invoke(denomination: CurrencyDenomination) = viewModel.restore(denomination)
}
