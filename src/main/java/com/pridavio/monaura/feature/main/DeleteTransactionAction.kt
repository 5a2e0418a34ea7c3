/*
 * Turns the held view model's delete into a single-argument callback, so each call passes the
 * given transaction to it unchanged.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.TransactionHistoryItem

private class DeleteTransactionAction(private val viewModel: StatisticsCalendarViewModel) :
    (TransactionHistoryItem) -> Unit {
    override fun invoke(transaction: TransactionHistoryItem) = viewModel.delete(transaction)
}
