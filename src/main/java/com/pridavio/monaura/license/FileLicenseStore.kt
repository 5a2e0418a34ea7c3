package com.pridavio.monaura.license

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONObject

/** Keeps the license token and a small JSON state file, each written through AtomicFile. */
class FileLicenseStore(directory: File) : LicenseStore {
    private val folder = directory.apply { mkdirs() }
    private val token = AtomicFile(File(folder, "license.token"))
    private val state = AtomicFile(File(folder, "state.json"))

    override fun readToken(): String? = runCatching {
        // Any read failure, including a missing file, yields null, and a blank token counts as
        // absent.
        String(token.readFully(), Charsets.US_ASCII).trim().takeIf(String::isNotBlank)
    }.getOrNull()

    override fun writeToken(token: String) = write(this.token, token.toByteArray(Charsets.US_ASCII))
    override fun clearToken() = token.delete()

    /**
     * A missing or unparseable state file reads as an empty object, so getters return 0 or null.
     */
    private fun readState(): JSONObject = runCatching { JSONObject(String(state.readFully(), Charsets.UTF_8)) }
        .getOrElse { JSONObject() }

    // Failures while updating the state file are ignored.
    private fun updateState(change: (JSONObject) -> Unit) {
        runCatching {
            // Each update rewrites the whole file, so keys other than the changed one are kept.
            val current = readState()
            change(current)
            write(state, current.toString().toByteArray(Charsets.UTF_8))
        }
    }

    override var lastCheckedAt: Long
        get() = readState().optLong("lastCheckedAt")
        set(value) = updateState { it.put("lastCheckedAt", value) }
    override var notice: String?
        get() = readState().optString("notice").takeIf(String::isNotBlank)
        set(value) = updateState { if (value == null) it.remove("notice") else it.put("notice", value) }

    private fun write(file: AtomicFile, bytes: ByteArray) {
        // On a failed write, failWrite discards the partial data and keeps the previous contents.
        val out = file.startWrite()
        try {
            out.write(bytes)
            file.finishWrite(out)
        } catch (exception: IOException) {
            file.failWrite(out)
            // Rethrown so writeToken callers see the failure; updateState swallows it.
            throw exception
        }
    }
}
