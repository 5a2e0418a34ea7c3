package com.pridavio.monaura.feature.transaction

import android.net.Uri

/**
 * Implementations may return null, and callers must handle a missing result.
 */
interface TransactionAttachmentImporter {
    suspend fun prepare(uri: Uri): String?
}
