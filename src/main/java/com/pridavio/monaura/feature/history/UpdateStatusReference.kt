/*
 * Forwards an item and a new status, in that order, to the view model's updateStatus; it is the
 * per-item counterpart of UpdateSelectedStatusReference.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionStatus

internal class UpdateStatusReference(
    private val viewModel: TransactionHistoryViewModel,
) : (TransactionHistoryItem, TransactionStatus) -> Unit {
    override fun invoke(item: TransactionHistoryItem, status: TransactionStatus) =
        viewModel.updateStatus(item, status)
}
