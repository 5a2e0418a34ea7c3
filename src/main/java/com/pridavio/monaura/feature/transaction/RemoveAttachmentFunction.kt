/*
 * Forwards an attachment id string to the view model's removal handler as a function object.
 */
package com.pridavio.monaura.feature.transaction

private class RemoveAttachmentFunction(
    private val viewModel: TransactionEntryViewModel
) : (String) -> Unit {
    override fun invoke(attachmentId: String) {
        viewModel.removeAttachment(attachmentId)
    }
}
