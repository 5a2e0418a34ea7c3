package com.pridavio.monaura.feature.history

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

// Waits for the given duration (negative values count as zero), then clears the batch feedback.
private suspend fun TransactionHistoryViewModel.expireBatchFeedback(durationMillis: Long) {
    delay(durationMillis.coerceAtLeast(0L))
    // Both fields are cleared in one atomic update, so the state never keeps an action without its
    // feedback.
    _uiState.update { state -> state.copy(batchFeedback = null, batchFeedbackAction = null) }
}
