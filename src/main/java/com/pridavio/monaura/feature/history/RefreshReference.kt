/*
 * Each invoke runs refresh on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class RefreshReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
