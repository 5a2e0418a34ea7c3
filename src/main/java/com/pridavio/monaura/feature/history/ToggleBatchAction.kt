/*
 * Toggles batch selection of one captured transaction on the view model, identified by its id.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistoryItem

internal class ToggleBatchAction(
    private val batchActions: TransactionHistoryViewModel,
    private val transaction: TransactionHistoryItem,
) : (() -> Unit) {
    override fun invoke(): Unit = batchActions.toggleBatch(transaction.id)
}
