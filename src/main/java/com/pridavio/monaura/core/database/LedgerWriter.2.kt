package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind

class LedgerWriter internal constructor(
    private val database: MonauraDatabase,
    private val failureInjector: LedgerWriteFailureInjector,
) {
    /**
     * Only createAccountBalanceAdjustment passes true, after checking the kind.
     */
    suspend fun create(command: NewLedgerTransaction): String =
        create(command, allowsArchivedAdjustment = false)

    internal suspend fun createAccountBalanceAdjustment(command: NewLedgerTransaction): String {
        if (command.kind !in setOf(TransactionKind.BALANCE_INCREASE, TransactionKind.BALANCE_DECREASE)) {
            invalidRelationship("Account adjustment requires a balance transaction")
        }
        return create(command, allowsArchivedAdjustment = true)
    }

    /**
     * Every step runs in one Room transaction, so an exception from any stage, including the
     * failure injector, rolls back all rows, tags, balances and summaries together.
     */
    private suspend fun create(
        command: NewLedgerTransaction,
        allowsArchivedAdjustment: Boolean,
    ): String =
        database.withTransaction {
            val dao = database.ledgerDao()
            val prepared = prepare(command, dao, allowsArchivedAdjustment = allowsArchivedAdjustment)
            // One row, or two when prepare yields a transferIn; each gets the same tags plus its
            // own balance and summary update.
            val rows: List<TransactionEntity> = listOfNotNull(prepared.transaction, prepared.transferIn)
            dao.insertTransactions(rows)
            failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
            rows.forEach { row ->
                writeTags(dao, row.id, prepared.tagIds)
                failureInjector.after(LedgerWriteStage.RELATIONSHIPS_WRITTEN)
                applyAccountChange(dao, row, multiplier = 1)
                failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
                applySummary(dao, row, multiplier = 1)
            }
            failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
            command.id
        }

}
