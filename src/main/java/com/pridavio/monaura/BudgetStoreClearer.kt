/*
 * Clears the budget overlay's ViewModel store whenever the Compose effect is disposed, including
 * during configuration changes.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

internal class BudgetStoreClearer(
    private val budgetOwner: OverlayViewModelStoreOwner
) : DisposableEffectResult {
    override fun dispose() = budgetOwner.viewModelStore.clear()
}
