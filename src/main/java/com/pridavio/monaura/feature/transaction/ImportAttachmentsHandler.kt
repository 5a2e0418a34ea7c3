/*
 * Passes the attachment Uris and the completion callback unchanged and in order to
 * importAttachments.
 */
package com.pridavio.monaura.feature.transaction

import android.net.Uri

private class ImportAttachmentsHandler(
    private val receiver: TransactionEntryViewModel
) : (List<Uri>, () -> Unit) -> Unit {
    override fun invoke(uris: List<Uri>, onDone: () -> Unit) {
        receiver.importAttachments(uris, onDone)
    }
}
