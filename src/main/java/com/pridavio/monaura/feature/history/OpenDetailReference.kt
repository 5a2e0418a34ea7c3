/*
 * Forwards a non-null transaction id to the view model's openDetail.
 */
package com.pridavio.monaura.feature.history

internal class OpenDetailReference(
    private val viewModel: TransactionHistoryViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.openDetail(id)
}
