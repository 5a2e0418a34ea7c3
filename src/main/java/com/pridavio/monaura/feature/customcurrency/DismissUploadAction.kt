/*
 * Exposes the view model's upload dismissal as a no-argument callback.
 */
package com.pridavio.monaura.feature.customcurrency

internal class DismissUploadAction(
    private val viewModel: CustomCurrencyViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissUpload()
}
