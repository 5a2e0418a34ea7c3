/*
 * Clears the receipt overlay's view model store when its Compose effect is disposed.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

internal class ReceiptOwnerDisposer(
    private val receiptOwner: OverlayViewModelStoreOwner
) : DisposableEffectResult {
    override fun dispose() = receiptOwner.viewModelStore.clear()
}
