/*
 * Unpacks a transaction and status pair and forwards both to a two-argument status callback, so it
 * fits a single-argument slot.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionStatus

internal class StatusPairAction(
    private val onStatusItem: (TransactionHistoryItem, TransactionStatus) -> Unit,
) : ((Pair<TransactionHistoryItem, TransactionStatus>) -> Unit) {
    override fun invoke(pair: Pair<TransactionHistoryItem, TransactionStatus>) {
        val (item, status) = pair
        onStatusItem(item, status)
    }
}
