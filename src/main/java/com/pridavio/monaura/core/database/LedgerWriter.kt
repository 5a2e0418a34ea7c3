package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.model.BudgetNamePolicy
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import java.math.BigDecimal
import java.time.ZoneId

class LedgerWriter(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository?,
    private val failureInjector: LedgerWriteFailureInjector,
) {
    constructor(
        database: MonauraDatabase,
        currencyRepository: CurrencyRepository? = null,
    ) : this(database, currencyRepository, LedgerWriteFailureInjector { })

    suspend fun rebuildBackupCandidate() {
        // Every check below runs inside this transaction, so a failed require rolls back the
        // summary deletion and leaves account balances unchanged.
        database.withTransaction {
            val sqliteDatabase = database.openHelper.writableDatabase
            // Summaries are cleared first because each page adds its totals onto whatever rows
            // already exist. Without this, old totals would be counted twice.
            sqliteDatabase.execSQL("DELETE FROM ledger_daily_summaries")
            val dao = database.ledgerDao()
            // Balances restart at zero and are rebuilt from the active transactions in the loop
            // below.
            val accountMap = dao.allAccounts().associateBy(AccountEntity::id)
                .mapValues { (_, account) -> account.copy(cachedBalanceDecimal = "0") }
                .toMutableMap()
            accountMap.values.forEach { account ->
                require(account.type in setOf("asset", "credit"))
                CurrencyCode.valueOf(account.currencyCode)
                require(account.billingDay == null || account.billingDay in 1..31)
                require(account.paymentDay == null || account.paymentDay in 1..31)
                require(
                    account.lastFourDigits == null || account.lastFourDigits.matches(Regex("[0-9]{1,4}"))
                )
                require(
                    account.creditLimitDecimal == null ||
                        BigDecimal(account.creditLimitDecimal).signum() >= 0
                )
            }
            val premanufacturedCategories = dao.allCategories().associateBy(CategoryEntity::id)
            val categoryIds = premanufacturedCategories.toMutableMap()
            categoryIds.values.forEach { entity ->
                require(!entity.isArchived || (!entity.isDeleted && entity.transactionType != "system"))
                val expected = SystemPostingCategory.entries.firstOrNull { it.id == entity.id }
                if (expected != null) require(expected.matches(entity))
                else {
                    require(entity.transactionType in setOf("income", "expense"))
                    require(SystemPostingCategory.entries.none { it.identifier == entity.systemIdentifier })
                }
                // A parent must exist, be top-level and share the child's transaction type, so
                // categories nest at most one level deep.
                entity.parentCategoryId?.let { parentId ->
                    val parent = requireNotNull(categoryIds[parentId])
                    require(
                        parent.id != entity.id && parent.parentCategoryId == null &&
                            parent.transactionType == entity.transactionType
                    )
                }
            }
            dao.allBudgets().forEach { budget ->
                require(BudgetNamePolicy.isValid(budget.name)) { "Invalid budget name" }
                CurrencyCode.valueOf(budget.currencyCode)
                ZoneId.of(budget.timeZoneIdentifier)
                val selectedAccounts = budget.accountIds
                val selectedCategories = budget.categoryIds
                // A scope of "selected" must come with a non-empty list, and "all" or
                // "allExpenses" with an empty one. A custom period needs a start strictly before
                // its end.
                require(
                    budget.accountScope in setOf("all", "selected") &&
                        budget.categoryScope in setOf("allExpenses", "selected") &&
                        (budget.accountScope == "selected") == selectedAccounts.isNotEmpty() &&
                        (budget.categoryScope == "selected") == selectedCategories.isNotEmpty() &&
                        selectedAccounts.all(accountMap::containsKey) &&
                        selectedCategories.all { categoryIds[it]?.transactionType == "expense" } &&
                        budget.period in setOf("daily", "weekly", "monthly", "yearly", "custom") &&
                        budget.status in setOf("active", "paused") &&
                        budget.alertThreshold.isFinite() && budget.alertThreshold in 0.0..100.0 &&
                        (
                            budget.period != "custom" ||
                                (
                                    budget.customStartDateEpochMillis != null &&
                                        budget.customEndDateEpochMillis != null &&
                                        budget.customStartDateEpochMillis < budget.customEndDateEpochMillis
                                    )
                            )
                    )
            }
            // Pages through the backup transactions after the last id seen.
            var previous = ""
            while (true) {
                val page = dao.backupTransactions(previous)
                if (page.isEmpty()) break
                // Soft-deleted rows still go through every check below, but they add nothing to
                // balances or summaries.
                val activeRows = page.filterNot(TransactionEntity::isSoftDeleted)
                val keys = activeRows.map { transaction ->
                    summaryKey(
                        transaction,
                        ZoneId.of(transaction.aggregationTimeZoneIdentifier),
                    )
                }.distinct()
                // Only the days touched by this page are loaded. Rows written by earlier pages are
                // picked up here, so a day split across pages keeps adding up.
                val mutableSummaries = dao.backupSummaries(keys).associateBy(
                    LedgerDailySummaryEntity::key,
                ).toMutableMap()
                page.forEach { transaction ->
                    require(transaction.kind in setOf("income", "expense", "transfer", "balanceIncrease", "balanceDecrease")) { "backup_kind" }
                    require(transaction.statusCode in setOf("normal", "refunded", "reimbursed")) { "backup_status" }
                    require(
                        if (transaction.statusCode == "normal") transaction.settlementTransactionId == null
                        else transaction.settlementTransactionId != null && transaction.kind in setOf("expense", "balanceIncrease")
                    ) { "backup_status" }
                    // The result is not used here.
                    transaction.settlementTransactionId?.let { settlementPair(dao, transaction) }
                    val amount = accountAmount(transaction)
                    val account = requireNotNull(accountMap[transaction.accountId])
                    require(transaction.accountCurrencyCode == account.currencyCode) { "backup_account_currency" }
                    if (transaction.kind != "transfer") {
                        require(transaction.transferGroupId == null && transaction.counterpartyAccountId == null)
                        // The account-side amount must be positive for income and balanceIncrease
                        // and negative for other non-transfer kinds. For example, an expense of
                        // 12.00 is stored as -12.00.
                        require(
                            amount.toBigDecimal().signum() == if (transaction.kind in setOf("income", "balanceIncrease")) 1 else -1,
                        )
                    } else {
                        val groupId = requireNotNull(transaction.transferGroupId)
                        // The pair is checked once for each leg of the transfer that appears.
                        validateTransferPair(dao, dao.transferPair(groupId))
                    }
                    // Amounts are compared only when both currencies match; cross-currency rows
                    // skip this check.
                    if (transaction.accountCurrencyCode == transaction.currencyCode) {
                        val originalMinorAmount = BigDecimal(transaction.amountDecimal)
                        require(amount.toBigDecimal().abs().compareTo(originalMinorAmount) == 0)
                    }
                    if (!transaction.isSoftDeleted) {
                        // For example, "10.50" plus -0.50 gives 10.00, which is stored as "10".
                        accountMap[account.id] = account.copy(
                            cachedBalanceDecimal = BigDecimal(account.cachedBalanceDecimal)
                                .add(amount.toBigDecimal())
                                .stripTrailingZeros()
                                .toPlainString(),
                        )
                    }
                    // When a system posting category applies, the row must use exactly that
                    // category, and it must be present.
                    val systemCategory = SystemPostingCategory.expected(
                        transaction.kind,
                        amount.toBigDecimal().signum() < 0,
                        transaction.settlementTransactionId != null,
                        transaction.statusCode,
                    )
                    if (systemCategory != null) {
                        require(
                            transaction.categoryId == systemCategory.id &&
                                categoryIds.containsKey(systemCategory.id)
                        )
                    } else if (transaction.categoryId != null) {
                        require(categoryIds[transaction.categoryId]?.transactionType == transaction.kind)
                    }
                    if (!transaction.isSoftDeleted) {
                        val key = summaryKey(
                            transaction,
                            ZoneId.of(transaction.aggregationTimeZoneIdentifier),
                        )
                        // Final-state checks are turned off here because a day's total may still
                        // grow on later pages.
                        mutableSummaries[key] = requireNotNull(
                            updatedSummary(
                                transaction = transaction,
                                multiplier = 1,
                                existing = mutableSummaries[key],
                                validateFinal = false,
                            ),
                        )
                    }
                }
                dao.upsertDailySummaries(mutableSummaries.values.toList())
                // The cursor moves past the last row of the page, soft-deleted rows included.
                previous = page.last().id
            }
            // Every stored summary is read back and must parse as Money. A failure here still
            // rolls back the whole rebuild.
            sqliteDatabase.query(
                "SELECT amountDecimal, netAmountDecimal FROM ledger_daily_summaries",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    Money.parse(cursor.getString(0))
                    Money.parse(cursor.getString(1))
                }
            }
            accountMap.values.forEach { account -> Money.parse(account.cachedBalanceDecimal) }
            // Accounts are written last, only after all checks have passed.
            dao.updateAccounts(accountMap.values.toList())
        }
    }

}
