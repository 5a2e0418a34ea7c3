/*
 * Hands the whole TransactionHistoryItem, not just an id, to the view model's delete.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistoryItem

internal class DeleteReference(
    private val viewModel: TransactionHistoryViewModel,
) : (TransactionHistoryItem) -> Unit {
    override fun invoke(item: TransactionHistoryItem) = viewModel.delete(item)
}
