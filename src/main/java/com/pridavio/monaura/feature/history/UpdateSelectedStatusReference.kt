/*
 * Forwards one TransactionStatus to the view model's updateSelectedStatus; unlike
 * UpdateStatusReference, it passes no item.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.model.TransactionStatus

internal class UpdateSelectedStatusReference(
    private val viewModel: TransactionHistoryViewModel,
) : (TransactionStatus) -> Unit {
    override fun invoke(status: TransactionStatus) = viewModel.updateSelectedStatus(status)
}
