/*
 * Each invoke runs undoDelete on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class UndoDeleteReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.undoDelete()
}
