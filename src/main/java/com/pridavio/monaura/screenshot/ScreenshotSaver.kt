/*
 * Tracks how many transactions are created from screenshots, capping free creations at five per
 * app version, in a usage document held by the store. Both public calls hold one mutex and begin
 * with recovery, which keeps pending entries whose transaction exists and drops the rest. Save
 * writes a pending entry, creates the transaction, then marks the entry committed and removes the
 * draft.
 */
package com.pridavio.monaura.screenshot

import com.pridavio.monaura.core.model.NewLedgerTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class ScreenshotSaver(private val store: ScreenshotStore, private val version: String, private val hasPro: () -> Boolean, private val exists: suspend (String) -> Boolean, private val create: suspend (NewLedgerTransaction) -> String) {
    private val mutex = Mutex()

    // Marks pending entries as committed when their transaction exists and drops the others.
    private suspend fun recovered(): JSONObject {
        val doc = store.usage()
        val entries = doc.getJSONArray("entries")
        val kept = JSONArray()
        var repaired = false
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (entry.getBoolean("committed")) {
                kept.put(entry)
                continue
            }
            repaired = true
            if (exists(entry.getString("id"))) {
                entry.put("committed", true)
                kept.put(entry)
            }
        }
        if (repaired) {
            doc.put("entries", kept)
            store.saveUsage(doc)
        }
        return doc
    }

    /**
     * Counts free entries for the current version; two free entries from another version add
     * nothing.
     */
    private fun used(doc: JSONObject): Int {
        val entries = doc.getJSONArray("entries")
        var total = 0
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (entry.getString("version") == version && entry.getBoolean("free")) total += 1
        }
        return total
    }

    /**
     * Seven used free saves would give -2, which is clamped to 0.
     */
    suspend fun remaining(): Int = mutex.withLock {
        (5 - used(recovered())).coerceAtLeast(0)
    }

    suspend fun save(command: NewLedgerTransaction): String = mutex.withLock {
        val doc = recovered()
        val entries = doc.getJSONArray("entries")
        // An existing transaction means a repeated save, so the draft is removed and no quota is
        // spent.
        if (exists(command.id)) {
            store.removeDraft(command.id)
            return@withLock command.id
        }
        val premium = hasPro()
        if (!premium && used(doc) >= 5) throw ScreenshotException(ScreenshotFailure.QUOTA)
        val entry = JSONObject().put("id", command.id).put("version", version).put("free", !premium).put("committed", false)
        entries.put(entry)
        // Persisting the pending entry first lets recovery later settle a save that stops midway.
        store.saveUsage(doc)
        // A create failure still counts as success if the transaction exists afterwards.
        val id = try { create(command) } catch (error: Exception) {
            if (!exists(command.id)) throw error
            command.id
        }
        entry.put("committed", true)
        // An unsaved commit flag is settled by the next recovery, since the transaction exists.
        try { store.saveUsage(doc) } catch (_: ScreenshotException) {}
        store.removeDraft(command.id)
        id
    }
}
