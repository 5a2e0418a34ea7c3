/*
 * Marks a transaction as awaiting deletion by storing it in shared state. A later call replaces
 * the earlier item.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.runtime.MutableState

import com.pridavio.monaura.core.domain.TransactionHistoryItem

internal class SetPendingDeleteAction(
    private val pendingDelete: MutableState<TransactionHistoryItem?>,
) : ((TransactionHistoryItem) -> Unit) {
    override fun invoke(it: TransactionHistoryItem) {
        pendingDelete.value = it
    }
}
