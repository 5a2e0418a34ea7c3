/*
 * Stages a two-way switch between the app's current files and preferences and those from a backup,
 * so either set can be reinstated after a crash. prepare copies each affected file under filesDir
 * into a work directory and writes a journal of changes, both preference snapshots and a SHA-256
 * fingerprint of six tables, then creates a "pending" marker. apply writes one side of every
 * change back and applies the matching preferences; mark renames the marker, and finish removes
 * the directory. recover picks a side for a leftover directory from the marker or the fingerprint,
 * then runs apply and finish.
 */
package com.pridavio.monaura.core.database.backup

import android.content.Context
import android.util.AtomicFile
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object BackupSwitch {
    /**
     * All switch state lives in this one directory, so only one switch can be in progress at a
     * time.
     */
    private fun directory(context: Context): File = File(context.filesDir, "backup_switch")

    /**
     * Parent directories are created first, and a failing mkdirs throws; on any write failure the
     * partial file is discarded and the error rethrown.
     */
    private fun atomic(file: File, bytes: ByteArray) {
        file.parentFile!!.let { if (!it.isDirectory) check(it.mkdirs()) }
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (failure: Throwable) {
            atomic.failWrite(output)
            throw failure
        }
    }

    /**
     * Each table contributes its name and then every row as a JSON array of column strings or
     * nulls, followed by a zero byte; the ORDER BY keeps row order stable, so equal table contents
     * give equal hex.
     */
    fun fingerprint(db: SupportSQLiteDatabase): String {
        val digest = MessageDigest.getInstance("SHA-256")
        listOf("accounts", "categories", "tags", "transactions", "budgets", "transaction_tags").forEach { table ->
            digest.update(table.toByteArray())
            db.query("SELECT * FROM $table ORDER BY ${if (table == "transaction_tags") "transactionId,tagId" else "id"}").use { cursor ->
                while (cursor.moveToNext()) {
                    val row = JSONArray()
                    repeat(cursor.columnCount) { index -> row.put(if (cursor.isNull(index)) JSONObject.NULL else cursor.getString(index)) }
                    digest.update(row.toString().toByteArray())
                    digest.update(0)
                }
            }
        }
        return BackupExtras.hex(digest.digest())
    }

    fun prepare(extras: BackupExtras, db: SupportSQLiteDatabase) {
        val context = extras.context
        val work = directory(context)
        // Checked before the try, so a directory left by an unfinished switch is kept for recover
        // rather than removed by the finally below.
        require(!work.exists()); check(work.mkdirs())
        var completed = false
        try {
            val changes = JSONArray(); val paths = linkedSetOf<String>()
            // Copies the current file (if any) and its replacement into the work directory and records the change.
            fun stage(source: File, new: File?) {
                val relative = source.canonicalFile.relativeTo(context.filesDir.canonicalFile).path
                // A path that resolves outside filesDir, or one staged twice, fails the whole
                // prepare.
                require(!relative.startsWith("../")); require(paths.add(relative))
                // Copies are named by the change's index, so the third staged change uses old-2
                // and new-2; no current file records null, so going back deletes the target.
                val old = source.takeIf(File::isFile)?.let { file -> "old-${changes.length()}".also { file.copyTo(File(work, it)) } }
                val replacement = new?.let { file -> "new-${changes.length()}".also { file.copyTo(File(work, it)) } }
                changes.put(JSONObject().put("path", relative).put("old", old ?: JSONObject.NULL).put("next", replacement ?: JSONObject.NULL))
            }
            extras.resources.forEach { resource ->
                val staged = File(extras.directory, BackupExtras.filename(resource))
                // A staged resource whose SHA-256 differs from the recorded value aborts
                // preparation.
                require(BackupExtras.hash(staged) == resource.getString("sha256"))
                stage(extras.destination(resource), staged)
            }
            // Existing jpg or png images that the backup neither replaces nor skips are staged
            // with no replacement, so applying the new side deletes them.
            File(context.filesDir, "custom_currency").listFiles().orEmpty().filter { it.extension in setOf("jpg", "png") }.forEach { file ->
                val relative = file.relativeTo(context.filesDir).path
                if (relative !in paths && relative !in extras.skippedFixedPaths) stage(file, null)
            }
            val values = requireNotNull(extras.values)
            val identity = runCatching { JSONObject(File(context.filesDir, "profile/identity.json").readText()) }.getOrElse { JSONObject() }
            // Skipped fields keep the value from the current identity.json, or empty if it cannot
            // be read; the others take the backup's value.
            val profile = JSONObject().put("name", if (BackupPreferenceTolerance.skips(values, extras.report, "profileName")) identity.optString("name", "") else values.optString("profileName", ""))
                .put("memberSince", if (BackupPreferenceTolerance.skips(values, extras.report, "profileMemberSince")) identity.optString("memberSince", "") else values.optString("profileMemberSince", ""))
                .put("avatar", extras.resources.firstOrNull { it.getString("role") == "avatar" }?.let { extras.destination(it).name } ?: if (extras.skippedAvatar) identity.optString("avatar", "") else "")
            val profileFile = File(work, "profile.json").also { atomic(it, profile.toString().toByteArray()) }
            stage(File(context.filesDir, "profile/identity.json"), profileFile)
            if (!BackupPreferenceTolerance.skips(values, extras.report, "screenshotRules")) {
                // Malformed rules JSON throws here, which removes the work directory in the
                // finally.
                val rules = File(work, "rules.json").also { atomic(it, JSONObject().put("format", 1).put("rules", JSONArray(values.optString("screenshotRules", "[]"))).toString().toByteArray()) }
                stage(File(context.filesDir, "screenshot/rules-v1.json"), rules)
            }
            val oldPreferences = BackupPreferences.snapshot(context)
            val newPreferences = BackupPreferences.restored(values, extras.resources, extras)
            BackupPreferenceTolerance.preserve(values, extras.report, oldPreferences, newPreferences)
            atomic(File(work, "journal.json"), JSONObject().put("fingerprint", fingerprint(db)).put("oldPreferences", oldPreferences).put("newPreferences", newPreferences).put("changes", changes).toString().toByteArray())
            // The marker appears only after the journal is fully written, and createNewFile
            // returning false fails the check.
            check(File(work, "pending").createNewFile())
            completed = true
        } finally {
            if (!completed) work.deleteRecursively()
        }
    }

    fun apply(context: Context, useNew: Boolean) {
        val work = directory(context); val journal = JSONObject(File(work, "journal.json").readText()); val changes = journal.getJSONArray("changes")
        repeat(changes.length()) { index ->
            val change = changes.getJSONObject(index); val relative = change.getString("path")
            // Each path must have plain segments, start in one of the listed folders and resolve
            // inside filesDir; any violation throws and stops the remaining changes, leaving
            // earlier ones already written.
            require(relative.split('/').all { it.isNotEmpty() && it != ".." && it != "." })
            require(relative.substringBefore('/') in setOf("account_media", "category_media", "budget_covers", "transaction_media", "profile", "custom_currency", "reminder_sounds", "screenshot"))
            val target = File(context.filesDir, relative)
            require(target.canonicalPath.startsWith("${context.filesDir.canonicalPath}/"))
            // Both an empty string and the text "null" count as no copy, which means the target is
            // deleted.
            val replacement = change.optString(if (useNew) "next" else "old").takeUnless { it.isEmpty() || it == "null" }
            if (replacement != null) {
                // The copy must be a bare file name, so it can only refer to a file directly
                // inside the work directory.
                require(replacement == File(replacement).name)
                atomic(target, File(work, replacement).readBytes())
            } else if (target.exists()) check(target.delete())
        }
        // Preferences are applied only after every file change has succeeded.
        BackupPreferences.apply(context, journal.getJSONObject(if (useNew) "newPreferences" else "oldPreferences"))
    }

    fun mark(context: Context, committed: Boolean) {
        // The renamed marker lets recover choose a side without comparing the database
        // fingerprint.
        File(directory(context), "pending").renameTo(File(directory(context), if (committed) "committed" else "rolledback"))
    }

    /**
     * The journal is deleted first, so if removal is interrupted, recover finds no journal and
     * only deletes what is left instead of applying again.
     */
    fun finish(context: Context, committed: Boolean? = null) { val work = directory(context); committed?.let { mark(context, it) }; File(work, "journal.json").delete(); work.deleteRecursively() }

    fun recover(context: Context, db: SupportSQLiteDatabase) {
        val work = directory(context); if (!work.exists()) return
        val journalFile = File(work, "journal.json")
        if (!journalFile.isFile) { check(work.deleteRecursively()); return }
        val journal = JSONObject(journalFile.readText())
        // Without a marker, decide by whether the database still matches the fingerprint taken in prepare.
        val useNew = when {
            File(work, "committed").exists() -> true
            File(work, "rolledback").exists() -> false
            else -> fingerprint(db) == journal.getString("fingerprint")
        }
        // The chosen side is reapplied in full, then the directory is removed without writing a
        // marker.
        apply(context, useNew); finish(context)
    }
}
