/*
 * Exposes the view model's error dismissal as a no-argument callback.
 */
package com.pridavio.monaura.feature.customcurrency

internal class DismissErrorAction(
    private val viewModel: CustomCurrencyViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
