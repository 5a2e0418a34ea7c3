/*
 * Derives a transaction's context actions from its kind and status, and checks expense status
 * changes. The history-item overload reuses that result but withdraws reimburse and refund once a
 * settlement is linked. Only normal income or expense entries are editable or copyable, and every
 * other combination is delete-only.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus

object TransactionContextActionPolicy {
    fun capabilities(kind: TransactionKind, status: TransactionStatus): TransactionContextCapabilities {
        val editable = status == TransactionStatus.NORMAL &&
            kind in setOf(TransactionKind.INCOME, TransactionKind.EXPENSE)
        // Narrower than editable: a normal income can be edited but never marked reimbursed or
        // refunded.
        val expenseStatusActionsAllowed = status == TransactionStatus.NORMAL && kind == TransactionKind.EXPENSE

        return TransactionContextCapabilities(
            canEdit = editable,
            canMarkReimbursed = expenseStatusActionsAllowed,
            canMarkRefunded = expenseStatusActionsAllowed,
            canCopy = editable,
            isDeleteOnly = !editable,
        )
    }

    fun capabilities(item: com.pridavio.monaura.core.domain.TransactionHistoryItem): TransactionContextCapabilities {
        val base = capabilities(item.kind, item.status)
        if (item.settlementTransactionId == null) {
            return base
        }
        // Items already linked to a settlement transaction cannot be marked reimbursed or refunded again.
        return base.copy(canMarkReimbursed = false, canMarkRefunded = false)
    }

    /**
     * Ignores settlement links, so it can allow a change that the item overload hides.
     */
    fun canTransitionStatus(kind: TransactionKind, from: TransactionStatus, to: TransactionStatus): Boolean =
        kind == TransactionKind.EXPENSE &&
            from == TransactionStatus.NORMAL &&
            to in setOf(TransactionStatus.REIMBURSED, TransactionStatus.REFUNDED)
}
