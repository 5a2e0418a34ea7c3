/*
 * Carries the transaction id and status for a settlement, along with an onSaved callback.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.model.TransactionStatus

class SettlementRequest(
    val id: String,
    val status: TransactionStatus,
    val onSaved: () -> Unit,
)
