package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.TransactionBatchDeletion
import java.time.Instant

class LedgerWriter internal constructor(
    private val database: MonauraDatabase,
    private val failureInjector: LedgerWriteFailureInjector,
) {
    suspend fun undoBatchDeletion(token: TransactionBatchDeletion, at: Instant = Instant.now()) = database.withTransaction {
        val dao = database.ledgerDao()
        // Rows that are already live are skipped.
        dao.transactions(token.transactionIds).forEach { row ->
            setSingleDeleted(dao, row, null, at)
        }
    }

    suspend fun setDeleted(transactionId: String, deletedAt: Instant?, updatedAt: Instant = Instant.now()) =
        database.withTransaction {
            val dao = database.ledgerDao()
            val row = dao.transaction(transactionId) ?: invalidRelationship("Transaction does not exist")
            // A transfer's two legs are deleted or restored together.
            val rows = if (row.kind == "transfer") {
                dao.transferPair(requireNotNull(row.transferGroupId)).also { validateTransferPair(dao, it) }
            } else {
                settlementPair(dao, row)
            }
            rows.forEach { setSingleDeleted(dao, it, deletedAt, updatedAt) }
        }

    // Moves one row into or out of the soft-deleted state, keeping balances and summaries in step.
    internal suspend fun setSingleDeleted(dao: LedgerDao, row: TransactionEntity, deletedAt: Instant?, updatedAt: Instant) {
        val deleted = deletedAt != null
        // Already in the requested state: return before touching balances or summaries, so
        // repeated calls never apply the same change twice.
        if (row.isSoftDeleted == deleted) return
        val updated = updatedAt.toEpochMilli()
        if (updated < row.createdAtEpochMillis) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_TIMESTAMP, "updatedAt cannot precede createdAt")
        }
        // Live form of the row, used for every balance and summary adjustment in either direction.
        val before = row.copy(isSoftDeleted = false, deletedAtEpochMillis = null, updatedAtEpochMillis = updated)
        // Summary is removed before the row is marked deleted, and re-added only after the
        // restored row is written.
        if (deleted) applySummary(dao, before, -1)
        applyAccountChange(dao, before, if (deleted) -1 else 1)
        failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
        val changed = before.copy(
            isSoftDeleted = deleted,
            deletedAtEpochMillis = deletedAt?.toEpochMilli(),
        )
        dao.updateTransactions(listOf(changed))
        failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
        if (!deleted) applySummary(dao, before, 1)
        failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
    }

}
