/*
 * Defines six system categories, each with a fixed id, identifier, display name and icon, and the
 * lookups used when writing and filtering system postings. expected maps a posting's kind, amount
 * sign, settlement and status to the category it must carry. ensure makes sure that category's row
 * exists in LedgerDao before its id is used. filterIds turns a SystemTransactionFilter into the
 * category ids to query, and matches checks whether a stored CategoryEntity still has the shape
 * ensure would create.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.SystemTransactionFilter
import com.pridavio.monaura.core.domain.randomTagColor

/**
 * Categories the writer files system postings under. Each has a fixed id and is created on first use.
 */
enum class SystemPostingCategory(
    val id: String,
    val identifier: String,
    val sourceName: String,
    val icon: String,
) {
    /**
     * The ids are constant strings, so each category keeps the same primary key on every install
     * and ensure can find its row by id alone.
     */
    TRANSFER_OUT("00000000-0000-0000-0000-000000000001", "transfer.out", "Transfer Out", "arrow.left.arrow.right.circle.fill"),
    TRANSFER_IN("00000000-0000-0000-0000-000000000002", "transfer.in", "Transfer In", "arrow.left.arrow.right.circle.fill"),
    BALANCE_INCREASE("00000000-0000-0000-0000-000000000003", "balance-adjustment.increase", "Balance Increase", "plus.circle.fill"),
    BALANCE_DECREASE("00000000-0000-0000-0000-000000000004", "balance-adjustment.decrease", "Balance Decrease", "minus.circle.fill"),
    REFUND_RECEIVED("00000000-0000-0000-0000-000000000005", "receipt.refund", "Refund Received", "arrow.uturn.left.circle"),
    REIMBURSEMENT_RECEIVED("00000000-0000-0000-0000-000000000006", "receipt.reimbursement", "Reimbursement Received", "arrow.uturn.left.circle"),
    ;

    /**
     * True only when all four fields agree with what ensure inserts: the same id and
     * systemIdentifier, transactionType "system" and no parent. A row with the right id but a
     * changed identifier or a parent does not match.
     */
    fun matches(entity: CategoryEntity): Boolean =
        entity.id == id && entity.systemIdentifier == identifier && entity.transactionType == "system" &&
            entity.parentCategoryId == null

    /**
     * Inserts only when no row with this id exists, and returns the id either way; an existing row
     * is left unchanged even if matches would reject it. sortOrder comes from the enum ordinal, so
     * TRANSFER_OUT sorts at 0 and REIMBURSEMENT_RECEIVED at 5, while color is random on each
     * insert.
     */
    suspend fun ensure(dao: LedgerDao): String {
        if (dao.category(id) == null) {
            val now = System.currentTimeMillis()
            dao.insertCategories(
                listOf(
                    CategoryEntity(
                        id = id,
                        storedName = sourceName,
                        systemIdentifier = identifier,
                        icon = icon,
                        transactionType = "system",
                        customIconPath = null,
                        sortOrder = ordinal,
                        isDeleted = false,
                        isBuiltIn = true,
                        createdAtEpochMillis = now,
                        updatedAtEpochMillis = now,
                        color = randomTagColor(),
                        parentCategoryId = null,
                    ),
                ),
            )
        }
        return id
    }

    companion object {
        /** The category a posting of this kind must use, or null when the user picks it. */
        fun expected(kind: String, negativeAmount: Boolean, settled: Boolean, status: String): SystemPostingCategory? =
            when (kind) {
                "transfer" -> if (negativeAmount) TRANSFER_OUT else TRANSFER_IN
                "balanceDecrease" -> BALANCE_DECREASE
                "balanceIncrease" -> when {
                    // An unsettled increase is always BALANCE_INCREASE. A settled one maps by
                    // status: for example, settled with "reimbursed" gives REIMBURSEMENT_RECEIVED,
                    // and settled with any other status returns null, leaving the choice to the
                    // user.
                    !settled -> BALANCE_INCREASE
                    status == "refunded" -> REFUND_RECEIVED
                    status == "reimbursed" -> REIMBURSEMENT_RECEIVED
                    else -> null
                }
                else -> null
            }

        /**
         * ALL yields all six ids in declaration order. TRANSFER, BALANCE_ADJUSTMENT and RECEIPT
         * yield two ids each, and every other filter yields one. The when has no else branch, so a
         * new filter value needs a branch here before this compiles.
         */
        fun filterIds(filter: SystemTransactionFilter): List<String> =
            when (filter) {
                SystemTransactionFilter.ALL -> entries
                SystemTransactionFilter.TRANSFER -> listOf(TRANSFER_OUT, TRANSFER_IN)
                SystemTransactionFilter.TRANSFER_IN -> listOf(TRANSFER_IN)
                SystemTransactionFilter.TRANSFER_OUT -> listOf(TRANSFER_OUT)
                SystemTransactionFilter.BALANCE_ADJUSTMENT -> listOf(BALANCE_INCREASE, BALANCE_DECREASE)
                SystemTransactionFilter.BALANCE_INCREASE -> listOf(BALANCE_INCREASE)
                SystemTransactionFilter.BALANCE_DECREASE -> listOf(BALANCE_DECREASE)
                SystemTransactionFilter.RECEIPT -> listOf(REFUND_RECEIVED, REIMBURSEMENT_RECEIVED)
                SystemTransactionFilter.REFUND_RECEIVED -> listOf(REFUND_RECEIVED)
                SystemTransactionFilter.REIMBURSEMENT_RECEIVED -> listOf(REIMBURSEMENT_RECEIVED)
            }.map { it.id }
    }
}
