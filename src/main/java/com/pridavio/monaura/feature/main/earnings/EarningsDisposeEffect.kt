/*
 * Undoes, when a Compose DisposableEffect leaves composition, what an earnings screen set up: it
 * removes the lifecycle observer, unregisters the power broadcast receiver and drops the optional
 * thermal listener, then puts back the saved light status-bar and navigation-bar appearance.
 */
package com.pridavio.monaura.feature.main.earnings

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class EarningsDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val receiver: EarningsPowerReceiver,
    private val listener: PowerManager.OnThermalStatusChangedListener?,
    private val power: PowerManager,
    private val statusLight: Boolean?,
    private val bars: WindowInsetsControllerCompat?,
    private val navLight: Boolean?
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        context.unregisterReceiver(receiver)
        // The thermal status listener API exists only from Android Q (API 29), so its removal is
        // guarded by the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listener?.let { power.removeThermalStatusListener(it) }
        }
        // A null saved flag or a null controller leaves that bar's appearance unchanged.
        statusLight?.let { bars?.isAppearanceLightStatusBars = it }
        navLight?.let { bars?.isAppearanceLightNavigationBars = it }
    }
}
