/*
 * Clears the calendar overlay's view model store when its Compose effect is disposed.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

internal class CalendarOwnerDisposer(
    private val calendarOwner: OverlayViewModelStoreOwner
) : DisposableEffectResult {
    override fun dispose() = calendarOwner.viewModelStore.clear()
}
