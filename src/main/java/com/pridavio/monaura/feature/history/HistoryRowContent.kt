/*
 * Picks the row to draw for one transaction. It draws a batch-selection row while selecting with a
 * view model present, and the normal history row otherwise. Callbacks are wrapped in small action
 * classes held with remember, so the same instances survive recomposition until their keys change.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionStatus

internal class HistoryRowContent(
    private val state: TransactionHistoryUiState,
    private val batchActions: TransactionHistoryViewModel?,
    private val transaction: TransactionHistoryItem,
    private val onOpenDetail: (String) -> Unit,
    private val onEditTransaction: (TransactionHistoryItem) -> Unit,
    private val onCopyTransaction: (TransactionHistoryItem) -> Unit,
    private val onStatusItem: (TransactionHistoryItem, TransactionStatus) -> Unit,
    private val pendingDelete: MutableState<TransactionHistoryItem?>,
) {
    @Composable
    operator fun invoke() {
        if (state.isSelecting && batchActions != null) {
            // The toggle is disabled while either batchSaving or batchReading is true.
            BatchTransactionRow(
                item = transaction,
                selected = transaction.id in state.batchIds,
                enabled = !state.batchSaving && !state.batchReading,
                onToggle = remember(batchActions, transaction) { ToggleBatchAction(batchActions, transaction) },
            )
        } else {
            // SetPendingDeleteAction is remembered without keys, so the first pendingDelete passed
            // in is kept for this composition. Status changes are blocked while isReplacing, and
            // the batch entry point is null when there is no view model.
            HistoryTransactionRow(
                transaction = transaction,
                onOpenDetail = onOpenDetail,
                onEditTransaction = onEditTransaction,
                onCopyTransaction = onCopyTransaction,
                onStatusChange = remember(onStatusItem) { StatusPairAction(onStatusItem) },
                onDelete = remember { SetPendingDeleteAction(pendingDelete) },
                onStartBatch = if (batchActions == null) null else remember(batchActions) { BeginBatchAction(batchActions) },
                statusEnabled = !state.isReplacing,
            )
        }
    }
}
