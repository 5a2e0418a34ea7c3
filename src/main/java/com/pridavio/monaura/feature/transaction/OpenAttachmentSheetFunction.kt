/*
 * Asks the view model to open the attachment sheet when it is invoked with no arguments.
 */
package com.pridavio.monaura.feature.transaction

private class OpenAttachmentSheetFunction(
    private val viewModel: TransactionEntryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.openAttachmentSheet()
    }
}
