/*
 * Routes reminder broadcasts to the app's reminder repository off the main thread. Fire and snooze
 * actions go to receive, and every other action triggers reschedule. Each broadcast gets its own
 * IO coroutine, limited to 8 seconds, and its pending result is finished whatever the outcome.
 */
package com.pridavio.monaura

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** Handles reminder fire and snooze actions; any other broadcast reschedules pending reminders. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // goAsync must be called before onReceive returns; without it the system may treat the
        // broadcast as done while the coroutine is still working.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                withTimeout(8_000) {
                    val repository = (context.applicationContext as MonauraApplication).reminderRepository
                    if (
                        intent.action == "com.pridavio.monaura.REMINDER_FIRE" ||
                        intent.action == "com.pridavio.monaura.REMINDER_SNOOZE"
                    ) {
                        repository.receive(intent)
                    } else {
                        repository.reschedule()
                    }
                }
            } catch (error: Exception) {
                // This also catches the timeout, whose cancellation exception is an Exception, and
                // a failed cast of the application context.
                Log.e("MonauraReminders", "Reminder scheduling failed", error)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
