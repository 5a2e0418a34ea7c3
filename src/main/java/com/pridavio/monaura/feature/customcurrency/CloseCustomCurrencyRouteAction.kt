/*
 * Binds the view model, close callback and UI state to the shared close function, as
 * CloseCustomCurrencyAction does.
 */
package com.pridavio.monaura.feature.customcurrency

import androidx.compose.runtime.State

internal class CloseCustomCurrencyRouteAction(
    private val viewModel: CustomCurrencyViewModel,
    private val onClose: () -> Unit,
    private val state: State<CustomCurrencyUiState>,
) : () -> Unit {
    override fun invoke() = close(viewModel, onClose, state)
}
