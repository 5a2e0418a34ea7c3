/*
 * Derives detail-screen capabilities and status-transition checks from
 * TransactionContextActionPolicy. The item overload starts from the kind-and-status result, then
 * replaces the reimbursed, refunded and delete-only flags with values computed from the whole
 * item; canEdit still depends only on kind and status.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

object TransactionDetailPolicy {
    fun capabilities(item: TransactionHistoryItem): TransactionDetailCapabilities =
        capabilities(item.kind, item.status).let { base ->
            val context = TransactionContextActionPolicy.capabilities(item)
            base.copy(
                canMarkReimbursed = context.canMarkReimbursed,
                canMarkRefunded = context.canMarkRefunded,
                isDeleteOnly = context.isDeleteOnly
            )
        }

    fun capabilities(kind: TransactionKind, status: TransactionStatus): TransactionDetailCapabilities {
        val context = TransactionContextActionPolicy.capabilities(kind, status)
        return TransactionDetailCapabilities(
            canEdit = context.canEdit,
            canMarkReimbursed = context.canMarkReimbursed,
            canMarkRefunded = context.canMarkRefunded,
            isDeleteOnly = context.isDeleteOnly
        )
    }

    /**
     * Delegates entirely, so both policies allow the same transitions.
     */
    fun canTransitionStatus(
        kind: TransactionKind,
        from: TransactionStatus,
        to: TransactionStatus
    ): Boolean = TransactionContextActionPolicy.canTransitionStatus(kind, from, to)
}
