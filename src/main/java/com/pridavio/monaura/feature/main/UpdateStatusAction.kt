/*
 * Turns the held view model's updateStatus into a two-argument callback that passes the
 * transaction and its new TransactionStatus on unchanged.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionStatus

private class UpdateStatusAction(private val viewModel: StatisticsCalendarViewModel) :
    (TransactionHistoryItem, TransactionStatus) -> Unit {
    override fun invoke(transaction: TransactionHistoryItem, status: TransactionStatus) =
        viewModel.updateStatus(transaction, status)
}
