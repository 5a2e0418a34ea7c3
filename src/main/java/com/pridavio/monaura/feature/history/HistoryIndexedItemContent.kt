/*
 * Draws one history list entry at a given index inside a grouped surface and hands the row itself
 * to HistoryRowContent. Index 0 rounds the top corners, and the index equal to
 * transactions.lastIndex rounds the bottom. With three transactions, index 0 rounds the top and
 * index 2 rounds the bottom. The selection highlight and the row content both read the same
 * TransactionHistoryUiState.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionStatus

class HistoryIndexedItemContent(
    private val items: List<Any?>,
    private val transactions: List<Any?>,
    private val state: TransactionHistoryUiState,
    private val batchActions: TransactionHistoryViewModel?,
    private val onOpenDetail: (String) -> Unit,
    private val onEditTransaction: (TransactionHistoryItem) -> Unit,
    private val onCopyTransaction: (TransactionHistoryItem) -> Unit,
    private val onStatusItem: (TransactionHistoryItem, TransactionStatus) -> Unit,
    private val pendingDelete: MutableState<TransactionHistoryItem?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The entry at index must be a TransactionHistoryItem, or this cast throws.
        val transaction = items[index] as TransactionHistoryItem
        GroupedTransactionSurface(
            roundTop = index == 0,
            roundBottom = index == transactions.lastIndex,
            selected = state.isSelecting && transaction.id in state.batchIds,
            content = { HistoryRowContent(
                state = state,
                batchActions = batchActions,
                transaction = transaction,
                onOpenDetail = onOpenDetail,
                onEditTransaction = onEditTransaction,
                onCopyTransaction = onCopyTransaction,
                onStatusItem = onStatusItem,
                pendingDelete = pendingDelete,
            )() },
        )
    }
}
