/*
 * Keeps the checkpoint's bundle in step with the state: it stays untouched while loading, is set
 * to null once saved, and otherwise holds the model's current snapshotDraft.
 */
package com.pridavio.monaura.feature.transaction

internal suspend fun syncDraftCheckpoint(
    state: TransactionEntryUiState,
    checkpoint: TransactionDraftCheckpoint,
    model: TransactionEntryViewModel
) {
    if (state.isLoading) return
    checkpoint.bundle = if (state.isSaved) null else model.snapshotDraft()
}
