/*
 * Holds an opened backup database with its directory, manifest, verification data and optional
 * extras; closing the candidate closes that database.
 */
package com.pridavio.monaura.core.database.backup

import com.pridavio.monaura.core.database.MonauraDatabase
import java.io.Closeable
import java.io.File
import org.json.JSONObject

class BackupCandidate(
    val database: MonauraDatabase,
    val directory: File,
    val manifest: JSONObject,
    val verification: JSONObject,
    val extras: BackupExtras? = null,
) : Closeable {
    override fun close() {
        database.close()
    }
}
