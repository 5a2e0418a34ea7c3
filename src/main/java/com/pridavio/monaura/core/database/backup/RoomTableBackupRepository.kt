/*
 * Implements TableBackupRepository on top of MonauraDatabase. Export writes an archive into the
 * cache directory and reopens it to verify it. Prepare unpacks a chosen file into its own cache
 * directory and returns a preview keyed by a random token. Restore replaces database contents from
 * that stored candidate, and discard closes and deletes it. One Mutex serializes all four
 * operations and guards the candidates map, so prepare must run before restore or discard can use
 * its token.
 */
package com.pridavio.monaura.core.database.backup

import android.content.Context
import com.pridavio.monaura.core.database.MonauraDatabase
import com.pridavio.monaura.core.domain.BackupReport
import com.pridavio.monaura.core.domain.TableBackupExport
import com.pridavio.monaura.core.domain.TableBackupPreview
import com.pridavio.monaura.core.domain.TableBackupRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RoomTableBackupRepository(
    private val context: Context,
    private val database: MonauraDatabase,
    private val onRestored: suspend () -> Unit = {},
) : TableBackupRepository {
    private val mutex = Mutex()
    // Candidates live only in memory, and restore does not remove its entry, so a candidate's
    // directory stays on disk until discard is called with that token.
    private val candidates = linkedMapOf<String, BackupCandidate>()

    override suspend fun export(password: String?): TableBackupExport = mutex.withLock {
        BackupSwitch.recover(context, database.openHelper.writableDatabase)
        val file = File(context.cacheDir, "${UUID.randomUUID()}.monaura")
        try {
            val report = BackupPackage.write(context, database, file, password)
            // Read the written archive back to make sure it opens without warnings.
            val verified = BackupPackage.prepare(
                context = context,
                file = file,
                password = password,
                directory = File(context.cacheDir, "export-${UUID.randomUUID()}"),
            )
            try {
                // If the reread archive reports warnings, this throws IllegalArgumentException,
                // and the outer catch then deletes the exported file.
                require(verified.extras?.report?.hasWarnings != true)
            } finally {
                verified.close()
                verified.directory.deleteRecursively()
            }
            TableBackupExport(file, report)
        } catch (throwable: Throwable) {
            // Any Throwable, including coroutine cancellation, removes the partial archive before
            // rethrowing, so a failed export leaves no file behind.
            file.delete()
            throw throwable
        }
    }

    override suspend fun prepare(file: File, password: String?): TableBackupPreview = mutex.withLock {
        val candidateId = UUID.randomUUID().toString()
        val candidate = BackupPackage.prepare(
            context = context,
            file = file,
            password = password,
            directory = File(context.cacheDir, "candidate-$candidateId"),
        )
        candidates[candidateId] = candidate
        val manifest = candidate.manifest
        TableBackupPreview(
            token = candidateId,
            createdAt = manifest.getString("createdAt"),
            platform = manifest.getString("sourcePlatform"),
            counts = candidate.verification.getJSONObject("counts").let { json ->
                json.keys().asSequence().associateWith(json::getInt)
            },
            includesExtras = candidate.extras != null,
            resourceCount = candidate.extras?.resources?.size ?: 0,
            report = candidate.extras?.report ?: BackupReport(),
        )
    }

    override suspend fun restore(token: String) {
        mutex.withLock {
            // An unknown or already-discarded token fails with "backup_expired" before the
            // database is touched.
            val candidate = candidates[token] ?: throw IllegalArgumentException("backup_expired")
            BackupSwitch.recover(context, database.openHelper.writableDatabase)
            BackupPackage.replace(database, candidate)
            // Failures in the callback are swallowed, so a replacement that already finished is
            // not reported as failed.
            runCatching { onRestored() }
        }
    }

    override suspend fun discard(token: String) {
        mutex.withLock {
            // remove returns null for an unknown token, so discarding twice is a no-op.
            candidates.remove(token)?.let { candidate ->
                candidate.close()
                candidate.directory.deleteRecursively()
            }
        }
    }
}
