/*
 * Provides a comparator that ranks transaction movements by how their account relates to one
 * history row.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.TransactionAccountMovement
import kotlin.comparisons.compareValues

// Orders movements: the row's own account first, then its counterparty, then the rest.
internal class TransactionMovementComparator(
    private val row: TransactionHistoryRow,
) : Comparator<TransactionAccountMovement> {
    override fun compare(
        left: TransactionAccountMovement,
        right: TransactionAccountMovement,
    ): Int {
        // The first matching branch wins, so an account that is both the row's account and its
        // counterparty ranks 0.
        val leftRole = when (left.accountId) {
            row.accountId -> 0
            row.counterpartyAccountId -> 1
            else -> 2
        }
        val rightRole = when (right.accountId) {
            row.accountId -> 0
            row.counterpartyAccountId -> 1
            else -> 2
        }
        // Only the roles are compared, so movements with the same role compare equal. With row
        // account A and counterparty B, movements C, B, A sort to A, B, C.
        return compareValues(leftRole, rightRole)
    }
}
