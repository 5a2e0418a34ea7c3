/*
 * Clears the custom currency overlay's view model store when its Compose effect is disposed.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

internal class CustomCurrencyOwnerDisposer(
    private val customCurrencyOwner: OverlayViewModelStoreOwner
) : DisposableEffectResult {
    override fun dispose() = customCurrencyOwner.viewModelStore.clear()
}
