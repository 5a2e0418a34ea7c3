/*
 * Imports picked attachment URIs into draft-owned files and merges their paths into the entry UI
 * state. Each selected URI is prepared on ioDispatcher in turn. A path counts as imported once it
 * is in ownedAttachmentPaths and claimed through DraftMediaProtection. Failed URIs are skipped and
 * flagged, and onFinished runs whatever the outcome.
 */
package com.pridavio.monaura.feature.transaction

import android.net.Uri

import com.pridavio.monaura.core.designsystem.DraftMediaProtection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun TransactionEntryViewModel.importAttachments(
    uris: List<Uri>,
    onFinished: () -> Unit,
    importer: TransactionAttachmentImporter,
    selected: List<Uri>,
    remaining: Int,
) {
    val importedPaths = mutableListOf<String>()
    var importFailed = false
    // Drops a prepared file that was never recorded as owned by the draft.
    fun discardIfNotCommitted(path: String?) {
        if (path != null && path !in ownedAttachmentPaths) discardAttachment(path)
    }
    try {
        selected.forEach { uri ->
            var preparedPath: String? = null
            try {
                // preparedPath is assigned here so the catch blocks can still see the prepared
                // file if a later step throws.
                withContext(ioDispatcher) { preparedPath = importer.prepare(uri) }
                val path = requireNotNull(preparedPath)
                ownedAttachmentPaths.add(path)
                DraftMediaProtection.claim(this, ownedAttachmentPaths)
                importedPaths.add(path)
            } catch (error: CancellationException) {
                discardIfNotCommitted(preparedPath)
                // Rethrown after cleanup, so a cancelled import leaves the UI state untouched and
                // is not reported as a failure.
                throw error
            } catch (error: Exception) {
                discardIfNotCommitted(preparedPath)
                importFailed = true
            }
        }
        _uiState.update { current ->
            current.copy(
                attachmentPaths = (current.attachmentPaths + importedPaths)
                    .distinct()
                    .take(9),
                error = when {
                    // Import failure wins over the limit: 5 URIs with 3 slots remaining gives
                    // ATTACHMENT_LIMIT only if no selected import failed.
                    importFailed -> TransactionEntryError.ATTACHMENT_IMPORT_FAILED
                    uris.size > remaining -> TransactionEntryError.ATTACHMENT_LIMIT
                    else -> null
                },
            )
        }
    } finally {
        onFinished()
    }
}
