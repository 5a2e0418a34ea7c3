package com.pridavio.monaura.core.designsystem

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Transaction attachments live in `transaction_media` under filesDir; camera captures wait in the
 * cache until they are imported.
 */
class TransactionMediaStore(context: Context) {
    private val media = EntityMediaStore(
        context.applicationContext,
        File(context.filesDir, "transaction_media"),
    )
    private val captures = File(context.cacheDir, "transaction_captures")

    suspend fun prepare(uri: Uri): String? = withContext(Dispatchers.IO) {
        media.prepare(uri, EntityMediaKind.ATTACHMENT)
    }

    fun owns(path: String): Boolean = media.owns(path)

    fun discard(path: String) = media.discard(path)

    fun reclaimAbandonedImports(keep: Set<String>) = media.reclaimAbandonedImports(keep)

    fun createCaptureFile(): File {
        check(captures.isDirectory || captures.mkdirs())
        return File(captures, "${UUID.randomUUID()}.jpg").also { check(it.createNewFile()) }
    }

    /** The capture file at [path], or null when the path is not one of this store's captures. */
    fun captureFile(path: String?): File? =
        path?.let(::File)?.takeIf { it.parentFile?.canonicalFile == captures.canonicalFile && it.isFile }

    fun discardCapture(path: String?) {
        captureFile(path)?.delete()
    }

    /** Deletes captures older than 24 hours, left behind by camera runs that never returned. */
    fun reclaimStaleCaptures() {
        captures.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 24L * 60L * 60L * 1_000L }
            ?.forEach { it.delete() }
    }
}
