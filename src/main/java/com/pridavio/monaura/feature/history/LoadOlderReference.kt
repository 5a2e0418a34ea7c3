/*
 * Each invoke runs loadOlder on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class LoadOlderReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.loadOlder()
}
