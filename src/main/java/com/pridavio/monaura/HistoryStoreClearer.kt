/*
 * Clears the history overlay's ViewModel store whenever the Compose effect is disposed, including
 * during configuration changes.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

internal class HistoryStoreClearer(
    private val historyOwner: OverlayViewModelStoreOwner
) : DisposableEffectResult {
    override fun dispose() = historyOwner.viewModelStore.clear()
}
