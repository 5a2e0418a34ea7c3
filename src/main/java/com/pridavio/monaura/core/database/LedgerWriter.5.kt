package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionBatchDeletion
import com.pridavio.monaura.core.domain.TransactionBatchException
import com.pridavio.monaura.core.domain.TransactionBatchPlan
import java.time.Instant

class LedgerWriter {
    private val database: MonauraDatabase
    private val failureInjector: LedgerWriteFailureInjector

    // Runs a batch plan inside one database transaction, updating balances and
    // summaries for each selected transaction.
    suspend fun applyBatch(
        plan: TransactionBatchPlan,
        at: Instant = Instant.now(),
    ): TransactionBatchDeletion? = database.withTransaction {
        val dao = database.ledgerDao()
        val current = batchPlan(dao, plan.selectedIds, plan.action, plan.targetId)
        // If any selected row changed since the plan was built, the whole batch stops; throwing
        // inside withTransaction rolls back every write already made.
        if (current.versions != plan.versions) throw TransactionBatchException("changed")
        if (plan.action != TransactionBatchAction.DELETE && plan.targetId == null) throw TransactionBatchException("changed")
        val transactions = current.versions.keys.map { requireNotNull(dao.transaction(it)) }
        // The write timestamp must be later than every selected row's existing timestamps.
        val nowMillis = maxOf(
            at.toEpochMilli(),
            transactions.maxOf { maxOf(it.createdAtEpochMillis, it.updatedAtEpochMillis + 1L) },
        )
        transactions.forEach { transaction ->
            when (plan.action) {
                TransactionBatchAction.DELETE -> {
                    setSingleDeleted(dao, transaction, Instant.ofEpochMilli(nowMillis), Instant.ofEpochMilli(nowMillis))
                }
                else -> {
                    val updated = when (plan.action) {
                        TransactionBatchAction.CATEGORY -> transaction.copy(
                            updatedAtEpochMillis = nowMillis,
                            categoryId = plan.targetId,
                        )
                        else -> transaction.copy(
                            updatedAtEpochMillis = nowMillis,
                            accountId = requireNotNull(plan.targetId),
                        )
                    }
                    // The old row is removed from its summary before the rewrite, and the updated
                    // row is added back afterwards, so a category or account move shifts totals
                    // between buckets.
                    applySummary(dao, transaction, -1)
                    dao.updateTransactions(listOf(updated))
                    // A failure thrown at any stage aborts mid-batch and leaves nothing partially
                    // written.
                    failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
                    // The amount is subtracted from the old account and added to the new one. When
                    // the account is unchanged, the two entries net to zero.
                    applyBalanceChanges(
                        dao,
                        listOf(
                            transaction.accountId to -accountAmount(transaction),
                            updated.accountId to accountAmount(updated),
                        ),
                        nowMillis,
                    )
                    failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
                    applySummary(dao, updated, 1)
                    failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
                }
            }
        }
        if (plan.action == TransactionBatchAction.DELETE) {
            // The undo window is ten seconds from at, not from nowMillis.
            TransactionBatchDeletion(
                ids = current.versions.keys.toSet(),
                deletedAtEpochMillis = nowMillis,
                undoExpiresAtEpochMillis = at.toEpochMilli() + 10_000,
            )
        } else {
            null
        }
    }

}
