/*
 * Each invoke runs dismissUndo on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class DismissUndoReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissUndo()
}
