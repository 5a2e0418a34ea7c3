/*
 * Broadcast receiver that ignores the intent's contents and, on every delivery, refreshes two
 * Compose states: whether the device is in power save mode, and the current time taken from the
 * injected clock.
 */
package com.pridavio.monaura.feature.main.earnings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.MutableState
import java.time.ZonedDateTime

internal class EarningsPowerReceiver(
    private val power: PowerManager,
    private val clockProvider: () -> ZonedDateTime,
    private val powerSave: MutableState<Boolean>,
    private val now: MutableState<ZonedDateTime>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        powerSave.value = power.isPowerSaveMode
        now.value = clockProvider()
    }
}
