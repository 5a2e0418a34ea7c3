/*
 * Marks a transaction as deleted, bumps a refresh counter if that succeeds, and then clears the
 * in-flight mutation flag.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun deleteExistingTransaction(
    app: MonauraApplication,
    id: String,
    refreshKey: MutableIntState,
    externalTransactionMutationInFlight: MutableState<Boolean>
) {
    runCatching {
        app.transactionHistoryRepository.setDeleted(id, true)
    }.onSuccess {
        refreshKey.intValue = refreshKey.intValue + 1
    }
    // Reached even when the delete throws, because runCatching absorbs the failure.
    externalTransactionMutationInFlight.value = false
}
