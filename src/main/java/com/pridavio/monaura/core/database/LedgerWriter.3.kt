package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionBatchPlan
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionStatus

class LedgerWriter internal constructor(
    internal val database: MonauraDatabase,
    private val failureInjector: LedgerWriteFailureInjector = LedgerWriteFailureInjector.None,
) {
    suspend fun edit(command: NewLedgerTransaction): String {
        // Every step runs in one Room transaction, so a throw at any stage, including an injected
        // failure, rolls back the whole edit.
        return database.withTransaction {
            validateIdentifier(command.id)
            val dao = database.ledgerDao()
            val existing = dao.transaction(command.id)
                ?: invalidRelationship("Transaction does not exist")
            if (existing.isSoftDeleted) {
                invalidRelationship("Restore a transaction before editing it")
            }
            if (
                existing.statusCode != TransactionStatus.NORMAL.storageValue ||
                existing.settlementTransactionId != null
            ) {
                invalidRelationship("Settled transactions cannot be edited")
            }
            if (existing.kind == "transfer") {
                invalidRelationship("Transfers can only be deleted")
            }
            val previousTags = dao.tagIdsForTransaction(command.id).toSet()
            val prepared = prepare(command, dao, existing, previousTags)

            // Reverse the old transaction's effects before writing the edited version.
            applySummary(dao, existing, -1)
            dao.deleteTagsForTransaction(command.id)
            dao.updateTransactions(listOf(prepared.transaction))
            failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
            writeTags(dao, prepared.transaction.id, prepared.tagIds)
            failureInjector.after(LedgerWriteStage.RELATIONSHIPS_WRITTEN)
            // The old account gets the old amount reversed and the new account gets the new
            // amount, so a move between accounts works too.
            applyBalanceChanges(
                dao = dao,
                changes = listOf(
                    existing.accountId to accountAmount(existing).unaryMinus(),
                    prepared.transaction.accountId to accountAmount(prepared.transaction),
                ),
                updatedAtEpochMillis = prepared.transaction.updatedAtEpochMillis,
            )
            failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
            applySummary(dao, prepared.transaction, 1)
            failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
            command.id
        }
    }

    suspend fun prepareBatch(
        ids: Set<String>,
        action: TransactionBatchAction,
        targetId: String? = null,
    ): TransactionBatchPlan = database.withTransaction {
        // Building the plan inside a transaction means all of its reads come from one consistent
        // snapshot.
        batchPlan(database.ledgerDao(), ids, action, targetId)
    }

}
