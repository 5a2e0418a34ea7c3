/*
 * Calls onSaved once when the given state reports isSaved, and otherwise does nothing.
 */
package com.pridavio.monaura.feature.transaction

internal suspend fun notifyIfSaved(state: TransactionEntryUiState, onSaved: () -> Unit) {
    if (state.isSaved) {
        onSaved()
    }
}
