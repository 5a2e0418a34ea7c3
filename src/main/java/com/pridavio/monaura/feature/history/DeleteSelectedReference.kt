/*
 * Takes no input; each call runs deleteSelected on the held view model.
 */
package com.pridavio.monaura.feature.history

internal class DeleteSelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.deleteSelected()
}
