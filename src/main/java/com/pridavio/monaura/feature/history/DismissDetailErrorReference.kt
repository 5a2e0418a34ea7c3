/*
 * Each invoke runs dismissDetailError on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class DismissDetailErrorReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissDetailError()
}
