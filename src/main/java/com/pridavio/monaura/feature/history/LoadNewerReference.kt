/*
 * Each invoke runs loadNewer on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class LoadNewerReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.loadNewer()
}
