/*
 * Exposes the view model's reset-all operation as a no-argument callback.
 */
package com.pridavio.monaura.feature.customcurrency

internal class ResetAllAction(
    private val viewModel: CustomCurrencyViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.resetAll()
}
