/*
 * Hands screenshot entry requests to MainActivity through an in-memory ticket map. The intent
 * carries only a random UUID token, and receive exchanges it once for the stored request. Tickets
 * expire after 60 seconds of elapsedRealtime. Both methods synchronize on the object because they
 * share the map.
 */
package com.pridavio.monaura.screenshot

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.pridavio.monaura.MainActivity
import java.util.LinkedHashMap
import java.util.UUID

internal object ScreenshotNavigation {
    private const val EXTRA = "internal_screenshot_ticket"
    private val tickets = LinkedHashMap<String, Pair<Long, ScreenshotEntryRequest>>()

    @Synchronized
    fun intent(context: Context, id: String, requestedAt: Long = 0L): Intent {
        val now = SystemClock.elapsedRealtime()
        // Drops tickets older than 60 seconds before adding a new one.
        tickets.entries.removeAll { now - it.value.first > 60_000 }
        // The LinkedHashMap keeps insertion order, so this evicts the oldest tickets until fewer
        // than 8 remain, leaving at most 8 after the insert.
        while (tickets.size >= 8) tickets.remove(tickets.keys.first())
        val token = UUID.randomUUID().toString()
        tickets[token] = now to ScreenshotEntryRequest(id, requestedAt)
        return Intent(context, MainActivity::class.java)
            .putExtra(EXTRA, token)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
    }

    @Synchronized
    fun receive(intent: Intent): ScreenshotEntryRequest? {
        val token = intent.getStringExtra(EXTRA) ?: return null
        // Removing the extra and the ticket makes each token usable once, even if the same intent
        // is delivered again.
        intent.removeExtra(EXTRA)
        val value = tickets.remove(token) ?: return null
        // An expired ticket is still removed but yields null.
        return value.second.takeIf { SystemClock.elapsedRealtime() - value.first <= 60_000 }
    }

    fun open(context: Context, id: String, requestedAt: Long = 0L) {
        context.startActivity(intent(context, id, requestedAt))
    }
}
