/*
 * Cleanup object for a Compose disposable effect: on dispose it first removes the given observer
 * from the owner's lifecycle and then stops the view model's preview.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReminderRouteDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val model: ReminderViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        model.stopPreview()
    }
}
