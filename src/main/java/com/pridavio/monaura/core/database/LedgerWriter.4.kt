package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionBatchPlan
import com.pridavio.monaura.core.model.TransactionKind

class LedgerWriter {

    // Builds the batch plan for a set of transactions: checks that the rows are ordinary, validates
    // the category or account target for the chosen action, and collects every affected row,
    // including transfer and settlement partners when deleting.
    private suspend fun batchPlan(
        dao: LedgerDao,
        ids: Set<String>,
        action: TransactionBatchAction,
        targetId: String?,
    ): TransactionBatchPlan {
        if (ids.isEmpty()) batchPlanReject("empty")
        // A soft-deleted row counts as missing, and both give the same "changed" rejection.
        val targets = ids.map { id -> dao.transaction(id)?.takeUnless { it.isSoftDeleted } ?: batchPlanReject("changed") }
        // Deletion skips this check, so transfers and settled rows can be deleted but never
        // recategorised or moved.
        if (action != TransactionBatchAction.DELETE) {
            targets.forEach { target ->
                if (target.kind !in setOf("income", "expense") || target.statusCode != "normal" ||
                    target.settlementTransactionId != null
                ) {
                    batchPlanReject("ordinary")
                }
            }
        }
        var currencyCode: String? = null
        val sharedKind = when (action) {
            TransactionBatchAction.CATEGORY -> {
                val kinds = targets.mapTo(linkedSetOf()) { it.kind }
                if (kinds.size != 1) batchPlanReject("sameKind")
                // Throws if the stored kind has no matching TransactionKind entry.
                TransactionKind.entries.first { it.storageValue == kinds.single() }.also { kind ->
                    targetId?.let { id ->
                        val category = dao.category(id) ?: batchPlanReject("category")
                        if (category.transactionType != kind.storageValue) batchPlanReject("category")
                        if (!isSelectable(category, category.parentCategoryId?.let { dao.category(it) })) {
                            batchPlanReject("category")
                        }
                    }
                }
            }
            TransactionBatchAction.ACCOUNT -> {
                // Each row's stored currency must still match its account's, and all rows must
                // share one currency.
                val currencies = targets.mapTo(linkedSetOf()) { target ->
                    (dao.account(target.accountId) ?: batchPlanReject("changed")).also { source ->
                        if (source.currencyCode != target.accountCurrencyCode) batchPlanReject("currency")
                    }.currencyCode
                }
                if (currencies.size != 1) batchPlanReject("currency")
                currencyCode = currencies.single()
                targetId?.let { id ->
                    val target = dao.account(id) ?: batchPlanReject("account")
                    // The destination must be unarchived and in that same shared currency.
                    if (target.isArchived || target.currencyCode != currencies.single()) batchPlanReject("currency")
                }
                // Account moves carry no shared kind.
                null
            }
            TransactionBatchAction.DELETE -> null
        }
        // Keyed by id, so a transfer or settlement partner that was also selected is stored once,
        // with the first-seen order kept.
        val affected = linkedMapOf<String, TransactionEntity>()
        targets.forEach { target ->
            val rows = when (action) {
                TransactionBatchAction.DELETE -> when (target.kind) {
                    "transfer" -> dao.transferPair(requireNotNull(target.transferGroupId)).also { validateTransferPair(dao, it) }
                    else -> settlementPair(dao, target)
                }
                else -> listOf(target)
            }
            rows.forEach { row ->
                if (row.isSoftDeleted) batchPlanReject("changed")
                affected[row.id] = row
            }
        }
        return TransactionBatchPlan(
            publicIds = ids.toSet(),
            action = action,
            targetId = targetId,
            expectedUpdatedAt = affected.mapValues { it.value.updatedAtEpochMillis },
            sharedKind = sharedKind,
            currencyCode = currencyCode,
            accountNames = targets.map { requireNotNull(dao.account(it.accountId)).displayName() }.distinct(),
        )
    }
}
