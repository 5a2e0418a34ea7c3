package com.pridavio.monaura.core.domain

import java.io.File

/**
 * Backup is two-phase: prepare returns a token, then restore or discard consumes it.
 */
interface TableBackupRepository {
    suspend fun export(password: String?): TableBackupExport

    /** Reads the backup file and returns a preview identified by a token. */
    suspend fun prepare(file: File, password: String?): TableBackupPreview

    /** Apply a prepared backup. */
    suspend fun restore(token: String)

    /** Drop a prepared payload without restoring. */
    suspend fun discard(token: String)
}
