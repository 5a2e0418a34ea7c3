package com.pridavio.monaura.feature.transaction

import android.net.Uri

/**
 * Implementations may return null, and callers must handle a missing result.
 */
fun interface TransactionAttachmentImporter {
    suspend fun prepare(uri: Uri): String?
}

/** Path of an imported attachment file. */
typealias TransactionAttachment = String
