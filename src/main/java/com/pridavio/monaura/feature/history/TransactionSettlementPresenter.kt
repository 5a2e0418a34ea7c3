/*
 * Holds at most one pending settlement request in Compose state, so readers recompose when it is
 * set or cleared. Only refunded or reimbursed statuses are accepted, and only while nothing is
 * pending. Calling close clears the request.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pridavio.monaura.core.model.TransactionStatus

object TransactionSettlementPresenter {
    internal var pending: SettlementRequest? by mutableStateOf(null)
        private set

    val isPresented: Boolean get() = pending != null

    fun request(
        id: String,
        status: TransactionStatus,
        onSaved: () -> Unit = {},
    ) {
        if (status !in setOf(TransactionStatus.REFUNDED, TransactionStatus.REIMBURSED)) return
        if (pending == null) pending = SettlementRequest(id, status, onSaved)
    }

    internal fun close() {
        this.pending = null
    }
}
