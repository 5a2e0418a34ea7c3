/*
 * Passes the attach-or-not choice to the view model when the attachment sheet is finished.
 */
package com.pridavio.monaura.feature.transaction

private class FinishAttachmentSheetFunction(
    private val viewModel: TransactionEntryViewModel
) : (Boolean) -> Unit {
    override fun invoke(shouldAttach: Boolean) {
        viewModel.finishAttachmentSheet(shouldAttach)
    }
}
