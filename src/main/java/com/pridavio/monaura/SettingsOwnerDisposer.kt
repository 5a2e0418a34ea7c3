/*
 * Clears the settings overlay's view model store when its Compose effect is disposed.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

internal class SettingsOwnerDisposer(
    private val settingsOwner: OverlayViewModelStoreOwner
) : DisposableEffectResult {
    override fun dispose() = settingsOwner.viewModelStore.clear()
}
