package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

class LedgerWriter(
    private val database: MonauraDatabase,
    private val failureInjector: LedgerWriteFailureInjector = LedgerWriteFailureInjector.None,
) {
    /**
     * Records a refund or reimbursement of an expense as a linked balance-increase posting, atomically.
     */
    suspend fun recordSettlement(
        transactionId: String,
        status: TransactionStatus,
        accountId: String,
        amount: BigDecimal,
        at: Instant,
    ): String = database.withTransaction {
        val dao = database.ledgerDao()
        val expense = requireNotNull(dao.transaction(transactionId))
        require(!expense.isSoftDeleted)
        require(expense.kind == "expense")
        // An expense can be settled only once.
        require(expense.settlementTransactionId == null)
        require(status in setOf(TransactionStatus.REFUNDED, TransactionStatus.REIMBURSED))
        require(expense.statusCode == TransactionStatus.NORMAL.storageValue)
        val account = requireNotNull(dao.account(accountId))
        require(!account.isArchived)
        // A settlement can't be dated before the expense it settles.
        require(at.toEpochMilli() >= expense.createdAtEpochMillis)
        val currency = CurrencyCode.valueOf(account.currencyCode)
        // Trailing zeros are stripped before parsing, so 12.500 becomes "12.5", which is then
        // rounded to the account currency.
        val settlement = Money.parse(amount.stripTrailingZeros().toPlainString()).rounded(currency)
        // Checked after rounding, so an amount that rounds to zero is rejected.
        require(settlement.toBigDecimal().signum() > 0)
        val settlementId = UUID.randomUUID().toString()
        val category = requireNotNull(
            SystemPostingCategory.expected(
                "balanceIncrease",
                false,
                true,
                status.storageValue,
            ),
        )
        val systemCategoryId = category.ensure(dao)
        // The settlement posting is derived from the expense and linked back to it.
        val settlementTransaction = expense.copy(
            id = settlementId,
            key = settlementId.uppercase(Locale.ROOT),
            amount = settlement.toString(),
            kind = "balanceIncrease",
            currencyCode = account.currencyCode,
            statusCode = status.storageValue,
            timeZoneId = ZoneId.systemDefault().id,
            createdAtEpochMillis = at.toEpochMilli(),
            updatedAtEpochMillis = at.toEpochMilli(),
            effectiveAtEpochMillis = at.toEpochMilli(),
            note = "",
            isReconciled = false,
            isSoftDeleted = false,
            tagsJson = "[]",
            accountId = accountId,
            parentId = null,
            categoryId = systemCategoryId,
            accountCurrencyCode = account.currencyCode,
            displayAmount = settlement.toString(),
            exchangeRate = null,
            settlementTransactionId = expense.id,
        )
        // Take out the expense's summary contribution while it still has its old status, so that
        // re-adding it with the new status later doesn't count it twice.
        applySummary(dao, expense, -1)
        val updatedExpense = expense.copy(
            statusCode = status.storageValue,
            effectiveAtEpochMillis = at.toEpochMilli(),
            settlementTransactionId = settlementId,
        )
        dao.updateTransactions(listOf(updatedExpense))
        dao.insertTransactions(listOf(settlementTransaction))
        // Every write runs inside withTransaction, so a throw at any of these hooks rolls back all
        // earlier steps.
        failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
        // Only the settlement changes an account balance. The expense's original balance effect is
        // left untouched.
        applyAccountChange(dao, settlementTransaction, +1)
        failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
        applySummary(dao, updatedExpense, +1)
        applySummary(dao, settlementTransaction, +1)
        failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
        settlementId
    }
}
