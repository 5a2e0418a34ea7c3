/*
 * Writes ledger postings to the Room database and keeps three stored forms in step: transaction
 * rows, account cached balances and per-day summary rows. Every public operation runs inside
 * database.withTransaction, so checks, row writes, balance updates and summary updates all commit
 * together or all roll back when any step throws. Writes that replace a row first remove the old
 * row's summary contribution, then write rows and tags, then adjust balances through
 * applyBalanceChanges, then add the new contribution with applySummary. rebuildBackupCandidate
 * recomputes balances and summaries from scratch while validating every stored row. Batch
 * operations build a plan first and rebuild it when applying, so changes made in between are
 * detected.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionBatchDeletion
import com.pridavio.monaura.core.domain.TransactionBatchException
import com.pridavio.monaura.core.domain.TransactionBatchPlan
import com.pridavio.monaura.core.model.BudgetNamePolicy
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * The failure injector is called with a LedgerWriteStage after each write stage, and anything it
 * throws escapes the surrounding withTransaction, so the partial write is discarded.
 * currencyRepository may be null; then no rate snapshot is loaded, and any posting whose currency
 * differs from its account currency fails with MISSING_EXCHANGE_RATE.
 */
class LedgerWriter(
    internal val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository?,
    private val failureInjector: LedgerWriteFailureInjector,
) {
    /**
     * Convenience constructor: no currency repository unless one is given, and
     * NoOpLedgerWriteFailureInjector as the stage hook.
     */
    constructor(
        database: MonauraDatabase,
        currencyRepository: CurrencyRepository? = null,
    ) : this(database, currencyRepository, NoOpLedgerWriteFailureInjector)

    /**
     * Recomputes every account's cached balance and every daily summary from the transaction rows,
     * and checks accounts, categories, budgets and transactions against the rules the writers
     * below keep. Any failed require, parse or lookup throws and rolls back the whole rebuild,
     * including the summary deletion, so the stored data stays as it was.
     */
    suspend fun rebuildBackupCandidate() {
        database.withTransaction {
            val sqliteDatabase = database.openHelper.writableDatabase
            // Summaries are rebuilt from nothing, so until the transaction ends this table holds
            // only the rows upserted by the paging loop below.
            sqliteDatabase.execSQL("DELETE FROM ledger_daily_summaries")
            val dao = database.ledgerDao()
            // Balances start from "0" in an in-memory copy. They are written back by
            // updateAccounts only at the end, after the summary strings and the totals have
            // parsed.
            val accountMap = dao.allAccounts().associateBy(AccountEntity::id)
                .mapValues { (_, account) -> account.copy(cachedBalanceDecimal = "0") }
                .toMutableMap()
            // Each check throws on the first bad account. An unknown currency code fails
            // CurrencyCode.valueOf, billing and payment days must be 1 to 31 when set, the last
            // four digits must be one to four ASCII digits, and a credit limit must not be
            // negative.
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
            // An archived category must not also be deleted or of the system type. A row whose id
            // belongs to a SystemPostingCategory entry must match that entry. Every other category
            // must be income or expense and must not use a system identifier.
            categoryIds.values.forEach { entity ->
                require(!entity.isArchived || (!entity.isDeleted && entity.transactionType != "system"))
                val expected = SystemPostingCategory.entries.firstOrNull { it.id == entity.id }
                if (expected != null) require(expected.matches(entity))
                else {
                    require(entity.transactionType in setOf("income", "expense"))
                    require(SystemPostingCategory.entries.none { it.identifier == entity.systemIdentifier })
                }
                // Only one level of nesting is accepted. The parent must exist, differ from the
                // child, have no parent of its own and share the child's transaction type.
                entity.parentCategoryId?.let { parentId ->
                    val parent = requireNotNull(categoryIds[parentId])
                    require(
                        parent.id != entity.id && parent.parentCategoryId == null &&
                            parent.transactionType == entity.transactionType
                    )
                }
            }
            // A budget's scope and id lists must agree: "selected" needs a non-empty list, while
            // "all" or "allExpenses" needs an empty one. Selected accounts must exist and selected
            // categories must be expense categories. The alert threshold must be a finite value
            // from 0 to 100, and a custom period needs a start strictly before its end.
            dao.allBudgets().forEach { budget ->
                require(BudgetNamePolicy.isValid(budget.name)) { "Invalid budget name" }
                CurrencyCode.valueOf(budget.currencyCode)
                ZoneId.of(budget.timeZoneIdentifier)
                val selectedAccounts = budget.accountIds
                val selectedCategories = budget.categoryIds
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
            // Keyset paging: each call asks for rows after the last id of the previous page, and
            // an empty page ends the loop. Summaries are flushed once per page, so a day spread
            // over two pages is read back and extended on the next page.
            while (true) {
                val page = dao.backupTransactions(previous)
                if (page.isEmpty()) break
                val activeRows = page.filterNot(TransactionEntity::isSoftDeleted)
                // Keys are built only for rows that are not soft-deleted, because deleted rows add
                // nothing to summaries. The map loaded next can hold only rows upserted by earlier
                // pages, because the table was emptied above.
                val keys = activeRows.map { transaction ->
                    summaryKey(
                        transaction,
                        ZoneId.of(transaction.aggregationTimeZoneIdentifier),
                    )
                }.distinct()
                val mutableSummaries = dao.backupSummaries(keys).associateBy(
                    LedgerDailySummaryEntity::key,
                ).toMutableMap()
                page.forEach { transaction ->
                    require(transaction.kind in setOf("income", "expense", "transfer", "balanceIncrease", "balanceDecrease")) { "backup_kind" }
                    require(transaction.statusCode in setOf("normal", "refunded", "reimbursed")) { "backup_status" }
                    // A normal row must carry no settlement link. A refunded or reimbursed row
                    // must carry one and must be an expense or a balance increase.
                    require(
                        if (transaction.statusCode == "normal") transaction.settlementTransactionId == null
                        else transaction.settlementTransactionId != null && transaction.kind in setOf("expense", "balanceIncrease")
                    ) { "backup_status" }
                    // Called only for its checks: a broken pair throws and aborts the rebuild.
                    transaction.settlementTransactionId?.let { settlementPair(dao, transaction) }
                    val amount = accountAmount(transaction)
                    val account = requireNotNull(accountMap[transaction.accountId])
                    require(transaction.accountCurrencyCode == account.currencyCode) { "backup_account_currency" }
                    // Non-transfer rows must have no transfer group and no counterparty. Their
                    // account amount sign must follow the kind: positive for income and balance
                    // increases, negative for expenses and balance decreases.
                    if (transaction.kind != "transfer") {
                        require(transaction.transferGroupId == null && transaction.counterpartyAccountId == null)
                        require(
                            amount.toBigDecimal().signum() == if (transaction.kind in setOf("income", "balanceIncrease")) 1 else -1,
                        )
                    } else {
                        val groupId = requireNotNull(transaction.transferGroupId)
                        // Each leg of a transfer validates the whole pair, so over a full pass
                        // every pair is checked twice.
                        validateTransferPair(dao, dao.transferPair(groupId))
                    }
                    // When no conversion is involved, the stored account amount must equal the
                    // original amount in magnitude. compareTo ignores scale, so "5.0" and "5.00"
                    // count as equal.
                    if (transaction.accountCurrencyCode == transaction.currencyCode) {
                        val originalMinorAmount = BigDecimal(transaction.amountDecimal)
                        require(amount.toBigDecimal().abs().compareTo(originalMinorAmount) == 0)
                    }
                    // Running balance example: from "0", an income of 12.50 gives "12.5", then an
                    // expense of -2.5 gives 10.0, which stripTrailingZeros and toPlainString store
                    // as "10".
                    if (!transaction.isSoftDeleted) {
                        accountMap[account.id] = account.copy(
                            cachedBalanceDecimal = BigDecimal(account.cachedBalanceDecimal)
                                .add(amount.toBigDecimal())
                                .stripTrailingZeros()
                                .toPlainString(),
                        )
                    }
                    // When the kind, sign, settlement flag and status call for a system posting
                    // category, the row must point at exactly that id and the category must exist.
                    // Otherwise a user category, if set, must have the row's kind as its
                    // transaction type.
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
                        // Adding with direction 1 always yields a count of at least one, so
                        // updatedSummary cannot return null here. canonicalAll false stores plain
                        // stripped strings, which the read-back below checks with Money.parse.
                        mutableSummaries[key] = requireNotNull(
                            updatedSummary(
                                transaction = transaction,
                                direction = 1,
                                existing = mutableSummaries[key],
                                canonicalAll = false,
                            ),
                        )
                    }
                }
                dao.upsertDailySummaries(mutableSummaries.values.toList())
                previous = page.last().id
            }
            // Reads the stored summary strings back through the raw helper and parses each amount.
            // A total that Money.parse rejects aborts the rebuild before any balance is written.
            sqliteDatabase.query(
                "SELECT amountDecimal, netAmountDecimal FROM ledger_daily_summaries",
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    Money.parse(cursor.getString(0))
                    Money.parse(cursor.getString(1))
                }
            }
            // Balances get the same parse check before one updateAccounts call writes all of them.
            accountMap.values.forEach { account -> Money.parse(account.cachedBalanceDecimal) }
            dao.updateAccounts(accountMap.values.toList())
        }
    }

    /**
     * Ordinary creation never accepts an archived source account.
     */
    suspend fun create(command: NewLedgerTransaction): String =
        create(command, allowsArchivedAdjustment = false)

    /**
     * Only balance increases and decreases may be posted to an archived source account through
     * this path. Other kinds are rejected before any database work.
     */
    internal suspend fun createAccountBalanceAdjustment(command: NewLedgerTransaction): String {
        if (command.kind !in setOf(TransactionKind.BALANCE_INCREASE, TransactionKind.BALANCE_DECREASE)) {
            invalidRelationship("Account adjustment requires a balance transaction")
        }
        return create(command, allowsArchivedAdjustment = true)
    }

    /**
     * Inserts the prepared leg and, for transfers, its mirror in one call. Each row then gets the
     * same tag set, its balance change and its summary contribution. Returns command.id, which is
     * the source leg's id; the mirror's id is generated in prepare and is not returned.
     */
    private suspend fun create(
        command: NewLedgerTransaction,
        allowsArchivedAdjustment: Boolean,
    ): String =
        database.withTransaction {
            val dao = database.ledgerDao()
            val prepared = prepare(command, dao, null, emptySet(), allowsArchivedAdjustment = allowsArchivedAdjustment)
            val rows: List<TransactionEntity> = listOfNotNull(prepared.transaction, prepared.transferIn)
            dao.insertTransactions(rows)
            failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
            // For a transfer this loop runs twice, so the RELATIONSHIPS_WRITTEN and
            // BALANCES_UPDATED hooks fire once per leg, while SUMMARY_UPDATED fires once after
            // both legs.
            rows.forEach { row ->
                writeTags(dao, row.id, prepared.tagIds)
                failureInjector.after(LedgerWriteStage.RELATIONSHIPS_WRITTEN)
                applyAccountChange(dao, row, multiplier = 1)
                failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
                applySummary(dao, row, direction = 1)
            }
            failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
            command.id
        }

    /**
     * Replaces an active, normal, unsettled, non-transfer transaction in place. Each rejection
     * below throws before any row is touched.
     */
    suspend fun edit(command: NewLedgerTransaction): String {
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
            // The tags already on the row are passed to prepare, so validateTags requires only
            // newly added tags to be active. A tag that was deleted after being attached can stay.
            val previousTags = dao.tagIdsForTransaction(command.id).toSet()
            val prepared = prepare(command, dao, existing, previousTags, false)

            // Reverse the old transaction's effects before writing the edited version.
            applySummary(dao, existing, -1)
            // Tags are dropped and rewritten rather than compared, so the final set is exactly
            // prepared.tagIds.
            dao.deleteTagsForTransaction(command.id)
            dao.updateTransactions(listOf(prepared.transaction))
            failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
            writeTags(dao, prepared.transaction.id, prepared.tagIds)
            failureInjector.after(LedgerWriteStage.RELATIONSHIPS_WRITTEN)
            // Both changes go through one call, so they are netted per account first. Example: an
            // expense of -20 on account A edited to -25 on A gives one change of -5 to A; moving
            // it to account B instead gives +20 to A and -25 to B.
            applyBalanceChanges(
                dao = dao,
                changes = listOf(
                    existing.accountId to accountAmount(existing).unaryMinus(),
                    prepared.transaction.accountId to accountAmount(prepared.transaction),
                ),
                updatedAtEpochMillis = prepared.transaction.updatedAtEpochMillis,
            )
            failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
            // The new contribution is added under the edited row's own key. That key differs from
            // the old one when the day, account, category, currency or kind changed.
            applySummary(dao, prepared.transaction, 1)
            failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
            command.id
        }
    }

    /**
     * Builds a plan for the caller to show or confirm. It only reads, and the plan's versions are
     * what applyBatch later compares against.
     */
    suspend fun prepareBatch(
        ids: Set<String>,
        action: TransactionBatchAction,
        targetId: String? = null,
    ): TransactionBatchPlan = database.withTransaction {
        batchPlan(database.ledgerDao(), ids, action, targetId)
    }


    // Builds the batch plan for a set of transactions: checks that the rows are ordinary, validates
    // the category or account target for the chosen action, and collects every affected row,
    // including transfer and settlement partners when deleting.
    private suspend fun batchPlan(
        dao: LedgerDao,
        ids: Set<String>,
        action: TransactionBatchAction,
        targetId: String?,
    ): TransactionBatchPlan {
        // Rejections use short reason strings in TransactionBatchException. Every selected id must
        // resolve to an active row; a missing or soft-deleted row gives "changed".
        if (ids.isEmpty()) batchPlanReject("empty")
        val targets = ids.map { id -> dao.transaction(id)?.takeUnless { it.isSoftDeleted } ?: batchPlanReject("changed") }
        // Changing the category or account is allowed only for normal, unsettled income and
        // expense rows. Deletion accepts any kind, because partner rows are gathered below.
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
            // All targets must share one kind, since a category fits only one transaction type. A
            // null targetId skips the category checks; applyBatch rejects a null target for this
            // action later.
            TransactionBatchAction.CATEGORY -> {
                val kinds = targets.mapTo(linkedSetOf()) { it.kind }
                if (kinds.size != 1) batchPlanReject("sameKind")
                TransactionKind.entries.first { it.storageValue == kinds.single() }.also { kind ->
                    targetId?.let { id ->
                        val category = dao.category(id) ?: batchPlanReject("category")
                        if (category.transactionType != kind.storageValue) batchPlanReject("category")
                        if (!category.isSelectable(category.parentCategoryId?.let { dao.category(it) })) {
                            batchPlanReject("category")
                        }
                    }
                }
            }
            // Each row's stored account currency must still equal its account's currency, and all
            // rows must share one currency, so their account amounts can move to the target
            // unchanged. The target account must be active and use that same currency.
            TransactionBatchAction.ACCOUNT -> {
                val currencies = targets.mapTo(linkedSetOf()) { target ->
                    (dao.account(target.accountId) ?: batchPlanReject("changed")).also { source ->
                        if (source.currencyCode != target.accountCurrencyCode) batchPlanReject("currency")
                    }.currencyCode
                }
                if (currencies.size != 1) batchPlanReject("currency")
                currencyCode = currencies.single()
                targetId?.let { id ->
                    val target = dao.account(id) ?: batchPlanReject("account")
                    if (target.isArchived || target.currencyCode != currencies.single()) batchPlanReject("currency")
                }
                null
            }
            TransactionBatchAction.DELETE -> null
        }
        // Insertion-ordered map keyed by id. Selecting both legs of a transfer, or both sides of a
        // settlement, records each row once.
        val affected = linkedMapOf<String, TransactionEntity>()
        targets.forEach { target ->
            val rows = when (action) {
                // Deleting one side also deletes its partner: both transfer legs, or the expense
                // and its settlement. A row without a settlement link yields only itself.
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
        // versions maps every affected id to its updatedAt and serves as the
        // optimistic-concurrency check. sourceAccounts lists the distinct display names of the
        // selected rows' accounts.
        return TransactionBatchPlan(
            selectedIds = ids.toSet(),
            action = action,
            targetId = targetId,
            versions = affected.mapValues { it.value.updatedAtEpochMillis },
            categoryKind = sharedKind,
            accountCurrency = currencyCode,
            sourceAccounts = targets.map { requireNotNull(dao.account(it.accountId)).displayName() }.distinct(),
        )
    }


    // Runs a batch plan inside one database transaction, updating balances and
    // summaries for each selected transaction.
    suspend fun applyBatch(
        plan: TransactionBatchPlan,
        at: Instant = Instant.now(),
    ): TransactionBatchDeletion? = database.withTransaction {
        val dao = database.ledgerDao()
        // Rebuilds the plan from current data with the same inputs. Any difference in the affected
        // ids or their updatedAt values since prepareBatch means another write happened, and the
        // batch is refused as "changed".
        val current = batchPlan(dao, plan.selectedIds, plan.action, plan.targetId)
        if (current.versions != plan.versions) throw TransactionBatchException("changed")
        // A plan built without a target can be shown but cannot be applied to a category or
        // account change.
        if (plan.action != TransactionBatchAction.DELETE && plan.targetId == null) throw TransactionBatchException("changed")
        val transactions = current.versions.keys.map { requireNotNull(dao.transaction(it)) }
        // The write timestamp must be later than every selected row's existing timestamps.
        val nowMillis = maxOf(
            at.toEpochMilli(),
            transactions.maxOf { maxOf(it.createdAtEpochMillis, it.updatedAtEpochMillis + 1L) },
        )
        // Example for nowMillis: at 1000, with one row created at 900 and updated at 1000, gives
        // max(1000, 1001) = 1001. Every written row is then strictly newer than its last version
        // and never earlier than its creation, which setSingleDeleted requires.
        transactions.forEach { transaction ->
            when (plan.action) {
                // Deletion reuses the single-row path with both timestamps set to nowMillis.
                // Partner rows are already in the list, so they are deleted in the same pass.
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
                    // Category and account changes follow the edit order: remove the old summary
                    // contribution, write the row, net the balance change, add the new
                    // contribution. For a category change both balance entries hit one account and
                    // net to zero, so the balance value stays the same and only the account's
                    // updatedAt can advance.
                    applySummary(dao, transaction, -1)
                    dao.updateTransactions(listOf(updated))
                    failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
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
        // The deletion token lists every affected id, partners included. It expires 10 000
        // milliseconds after at, not after nowMillis.
        if (plan.action == TransactionBatchAction.DELETE) {
            TransactionBatchDeletion(
                ids = current.versions.keys.toSet(),
                deletedAt = nowMillis,
                expiresAt = at.toEpochMilli() + 10_000,
            )
        } else {
            null
        }
    }

    /**
     * Runs undoBatchDeletionSteps inside one database transaction, so the restore commits or fails
     * as a whole.
     */
    suspend fun undoBatchDeletion(token: TransactionBatchDeletion, at: Instant = Instant.now()) = database.withTransaction {
        undoBatchDeletionSteps(at, token)
    }

    /**
     * Soft-deletes the row when deletedAt is non-null and restores it when deletedAt is null. Its
     * transfer leg or settlement partner changes in the same call, so both sides end up in the
     * same state.
     */
    suspend fun setDeleted(transactionId: String, deletedAt: Instant?, updatedAt: Instant = Instant.now()) =
        database.withTransaction {
            val dao = database.ledgerDao()
            val row = dao.transaction(transactionId) ?: invalidRelationship("Transaction does not exist")
            val rows = if (row.kind == "transfer") {
                dao.transferPair(requireNotNull(row.transferGroupId)).also { validateTransferPair(dao, it) }
            } else {
                settlementPair(dao, row)
            }
            rows.forEach { setSingleDeleted(dao, it, deletedAt, updatedAt) }
        }

    // Moves one row into or out of the soft-deleted state, keeping balances and summaries in step.
    internal suspend fun setSingleDeleted(dao: LedgerDao, row: TransactionEntity, deletedAt: Instant?, updatedAt: Instant) {
        // Returns early when the row already has the target state, so a repeated call or a partner
        // already handled does not apply balances twice. before is the row as active with the new
        // updatedAt, and the balance and summary math runs on it.
        val deleted = deletedAt != null
        if (row.isSoftDeleted == deleted) return
        val updated = updatedAt.toEpochMilli()
        if (updated < row.createdAtEpochMillis) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_TIMESTAMP, "updatedAt cannot precede createdAt")
        }
        val before = row.copy(isSoftDeleted = false, deletedAtEpochMillis = null, updatedAtEpochMillis = updated)
        // Order matters: on delete the summary contribution is removed before the row is marked
        // deleted; on restore it is added after. Balances move by the negated account amount on
        // delete and by the plain amount on restore.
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
        // Each require throws IllegalArgumentException. The expense must exist and be active,
        // unsettled and normal, and the status must be refunded or reimbursed. The receiving
        // account must exist and be active, and the settlement time must not be before the
        // expense's creation.
        val dao = database.ledgerDao()
        val expense = requireNotNull(dao.transaction(transactionId))
        require(!expense.isSoftDeleted)
        require(expense.kind == "expense")
        require(expense.settlementTransactionId == null)
        require(status in setOf(TransactionStatus.REFUNDED, TransactionStatus.REIMBURSED))
        require(expense.statusCode == TransactionStatus.NORMAL.storageValue)
        val account = requireNotNull(dao.account(accountId))
        require(!account.isArchived)
        require(at.toEpochMilli() >= expense.createdAtEpochMillis)
        val currency = CurrencyCode.valueOf(account.currencyCode)
        // The amount is stripped, parsed and rounded to the receiving account's currency. It must
        // still be above zero after rounding.
        val settlement = Money.parse(amount.stripTrailingZeros().toPlainString()).rounded(currency)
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
        // The system category for a settled balance increase comes from
        // SystemPostingCategory.expected and is passed through ensure, whose result becomes the
        // settlement's category id.
        val systemCategoryId = category.ensure(dao)
        // The settlement posting is derived from the expense and linked back to it.
        val settlementTransaction = expense.copy(
            id = settlementId,
            sortKey = settlementId.uppercase(Locale.ROOT),
            amountDecimal = settlement.toString(),
            kind = "balanceIncrease",
            currencyCode = account.currencyCode,
            statusCode = status.storageValue,
            aggregationTimeZoneIdentifier = ZoneId.systemDefault().id,
            createdAtEpochMillis = at.toEpochMilli(),
            updatedAtEpochMillis = at.toEpochMilli(),
            timestampEpochMillis = at.toEpochMilli(),
            note = "",
            isSoftDeleted = false,
            attachmentPathsJson = "[]",
            accountId = accountId,
            counterpartyAccountId = null,
            categoryId = systemCategoryId,
            accountCurrencyCode = account.currencyCode,
            accountAmountDecimal = settlement.toString(),
            settlementTransactionId = expense.id,
        )
        // The settlement copies the expense's other fields, such as the budget and statistics
        // exclusion flags. The expense's summary entry is removed and re-added around the status
        // change: once refunded or reimbursed it no longer counts toward the statistic amount,
        // while its count and net amount stay. The expense's balance is left alone; only the
        // settlement's account is credited.
        applySummary(dao, expense, -1)
        val updatedExpense = expense.copy(
            statusCode = status.storageValue,
            updatedAtEpochMillis = at.toEpochMilli(),
            settlementTransactionId = settlementId,
        )
        dao.updateTransactions(listOf(updatedExpense))
        // The two rows reference each other by id and are written in the same transaction, so
        // neither link is committed without its partner.
        dao.insertTransactions(listOf(settlementTransaction))
        failureInjector.after(LedgerWriteStage.TRANSACTION_WRITTEN)
        applyAccountChange(dao, settlementTransaction, +1)
        failureInjector.after(LedgerWriteStage.BALANCES_UPDATED)
        applySummary(dao, updatedExpense, +1)
        // The settlement is a balance increase, so it adds to its summary's record count and net
        // amount but nothing to the statistic amount.
        applySummary(dao, settlementTransaction, +1)
        failureInjector.after(LedgerWriteStage.SUMMARY_UPDATED)
        settlementId
    }


    // Pairs a settlement transaction with the row it settles, validates the pair, and returns both entries.
    internal suspend fun settlementPair(dao: LedgerDao, row: TransactionEntity): List<TransactionEntity> {
        // A row without a settlement link is returned alone. Otherwise roles are assigned by kind,
        // whichever row is passed in, and the result is ordered expense first, settlement second.
        val otherId = row.settlementTransactionId ?: return listOf(row)
        val other = requireNotNull(dao.transaction(otherId)) { "settlement_reference" }
        val expense = if (row.kind == "expense") row else other
        val settlement = if (row.kind == "balanceIncrease") row else other
        // The two rows must point at each other, share a refunded or reimbursed status, and share
        // the same deletion state and deletion time. Neither may carry a transfer group. The
        // settlement must have no counterparty and must use the expected system category.
        require(
            expense.id != settlement.id &&
                expense.kind == "expense" &&
                settlement.kind == "balanceIncrease" &&
                expense.settlementTransactionId == settlement.id &&
                settlement.settlementTransactionId == expense.id &&
                expense.statusCode in setOf(
                    "refunded",
                    "reimbursed"
                ) &&
                settlement.statusCode == expense.statusCode &&
                expense.isSoftDeleted == settlement.isSoftDeleted &&
                expense.deletedAtEpochMillis == settlement.deletedAtEpochMillis &&
                expense.transferGroupId == null &&
                settlement.transferGroupId == null &&
                settlement.counterpartyAccountId == null &&
                settlement.categoryId == SystemPostingCategory.expected(settlement.kind, false, true, settlement.statusCode)?.id,
        )
        // The settlement's account amount must be positive, in the transaction currency, and equal
        // to its stored amount, since it is never converted.
        require(
            accountAmount(settlement).toBigDecimal().signum() > 0 &&
                settlement.currencyCode == settlement.accountCurrencyCode &&
                accountAmount(settlement).toBigDecimal().compareTo(BigDecimal(settlement.amountDecimal)) == 0,
        )
        return listOf(expense, settlement)
    }


    // Validates the command and builds the entity to store, plus the incoming
    // leg on the destination account when the command moves money between accounts.
    private suspend fun prepare(
        command: NewLedgerTransaction,
        dao: LedgerDao,
        existing: TransactionEntity?,
        existingTagIds: Set<String>,
        allowsArchivedAdjustment: Boolean,
    ): PreparedWrite {
        // Every identifier must be a canonical UUID string before any lookup. An archived source
        // is accepted only when it is the account the edited row already uses or when the call is
        // a balance adjustment.
        validateIdentifier(command.id)
        validateIdentifier(command.sourceAccountId)
        command.destinationAccountId?.let(::validateIdentifier)
        command.categoryId?.let(::validateIdentifier)
        val source = dao.account(command.sourceAccountId)
            ?: invalidRelationship("Source account does not exist")
        val sourceCurrency = currency(source.currencyCode)
        if (source.isArchived && source.id != existing?.accountId && !allowsArchivedAdjustment) {
            invalidRelationship("Source account is archived")
        }
        // Both amounts pass through positive for their own currency before anything is stored. The
        // canonical strings of these values become amountDecimal.
        val sourceAmount = command.amount.positive(command.currency)
        val destination = validateDestination(command, dao, source, existing)
        val destinationCurrency = command.destinationCurrency
        val destinationAmount = if (destination == null) {
            null
        } else {
            requireNotNull(command.destinationAmount)
                .positive(requireNotNull(destinationCurrency))
        }
        validateCategory(command, dao, existing)
        validateTags(command, dao, existingTagIds)
        // An edit keeps the original creation time, so validateTimestamp checks updatedAt against
        // it rather than against the command's createdAt.
        val createdAt = existing?.createdAtEpochMillis ?: command.createdAt.toEpochMilli()
        val sourceZone = validateTimestamp(command, createdAt)
        val updated = TransactionEntity(
            id = command.id,
            sortKey = existing?.sortKey ?: command.id,
            amountDecimal = sourceAmount.canonical,
            kind = command.kind.storageValue,
            currencyCode = command.currency.name,
            statusCode = TransactionStatus.NORMAL.storageValue,
            null,
            false,
            aggregationTimeZoneIdentifier = sourceZone.id,
            timestampEpochMillis = command.timestamp.toEpochMilli(),
            createdAtEpochMillis = createdAt,
            updatedAtEpochMillis = command.updatedAt.toEpochMilli(),
            note = command.note,
            isExcludedFromBudget = command.isExcludedFromBudget,
            isExcludedFromStatistics = command.isExcludedFromStatistics,
            attachmentPathsJson = Json.encodeToString(
                serializer<List<String>>(),
                command.attachmentPaths,
            ),
            accountId = source.id,
            counterpartyAccountId = destination?.id,
            categoryId = command.categoryId,
        )
        // Rates are loaded only when a new posting needs them or an edit changes amount, kind,
        // account or currency. An unchanged posting reuses its stored account amount, so later
        // rate changes do not reprice it.
        val snapshot = if (existing == null || postingInputsChanged(existing, updated)) {
            currencyRepository?.load()
        } else {
            null
        }
        val accountAmount = if (existing != null && !postingInputsChanged(existing, updated)) {
            // Reusing the stored amount is valid only while the row's stored account currency
            // still equals the source account's currency.
            if (existing.accountCurrencyCode != source.currencyCode)
                invalidRelationship("Account amount currency does not match the account")
            this.accountAmount(existing)
        } else {
            (
                command.accountAmount
                    ?.let { Money.from(it.toBigDecimal().abs()).positive(sourceCurrency) }
                    ?: convertPosting(sourceAmount, command.currency, sourceCurrency, snapshot)
                ).let { amount ->
                    when (command.kind) {
                        // Account amounts are stored signed: income and balance increases
                        // positive; expenses, balance decreases and the outgoing transfer leg
                        // negative. Example: an expense of 10 with no given account amount, on an
                        // account in the same currency, is stored as -10.
                        TransactionKind.INCOME,
                        TransactionKind.BALANCE_INCREASE -> amount
                        TransactionKind.EXPENSE,
                        TransactionKind.BALANCE_DECREASE,
                        TransactionKind.TRANSFER -> -amount
                    }
                }
        }
        // A transfer gets one fresh group id that both legs share; other kinds get none.
        val transferGroupId = destination?.let { UUID.randomUUID().toString() }
        // The category is set to whatever system category SystemPostingCategory.expected returns
        // for this kind, sign and normal status. The command's own category stays only when that
        // call returns null.
        val expectedCategory = SystemPostingCategory.expected(
            updated.kind,
            accountAmount.toBigDecimal().signum() < 0,
            false,
            updated.statusCode,
        )
        val leg = updated.copy(
            accountCurrencyCode = source.currencyCode,
            accountAmountDecimal = accountAmount.canonical,
            transferGroupId = transferGroupId,
            categoryId = expectedCategory?.ensure(dao) ?: updated.categoryId,
        )
        if (destination == null) {
            return PreparedWrite(leg, null, command.tagIds)
        }
        // The mirror's account amount is the destination amount converted into the destination
        // account's currency. It stays positive because this is the incoming side.
        val destinationLocal = convertPosting(
            requireNotNull(destinationAmount),
            requireNotNull(destinationCurrency),
            currency(destination.currencyCode),
            snapshot,
        )
        // The incoming leg uses one fresh identifier as both id and sort key.
        val mirrorId = UUID.randomUUID().toString()
        // Copying leg keeps the group id, timestamps, note, time zone and exclusion flags
        // identical on both sides, which validateTransferPair checks.
        val mirror = leg.copy(
            id = mirrorId,
            sortKey = mirrorId,
            amountDecimal = destinationAmount.canonical,
            currencyCode = destinationCurrency.name,
            accountId = destination.id,
            counterpartyAccountId = source.id,
            accountCurrencyCode = destination.currencyCode,
            accountAmountDecimal = destinationLocal.canonical,
            categoryId = SystemPostingCategory.TRANSFER_IN.ensure(dao),
        )
        return PreparedWrite(leg, mirror, command.tagIds)
    }


    /**
     * Tags are inserted in sorted order; an empty set writes nothing.
     */
    private suspend fun writeTags(dao: LedgerDao, transactionId: String, tagIds: Set<String>) {
        if (tagIds.isNotEmpty()) dao.insertTransactionTags(tagIds.sorted().map { TransactionTagCrossRef(transactionId, it) })
    }

    private suspend fun validateDestination(command: NewLedgerTransaction, dao: LedgerDao, source: AccountEntity, existing: TransactionEntity?): AccountEntity? {
        // Non-transfers must leave all three destination fields null. A transfer needs an existing
        // destination that differs from the source, plus both a destination amount and currency.
        // The destination must be active unless it is the edited row's current counterparty.
        if (command.kind != TransactionKind.TRANSFER) return if (command.destinationAccountId == null && command.destinationAmount == null && command.destinationCurrency == null) null else invalidRelationship("Only transfers may have a destination")
        val destinationId = command.destinationAccountId ?: invalidRelationship("Transfer destination is required")
        if (destinationId == source.id) invalidRelationship("Transfer accounts must differ")
        val destination = dao.account(destinationId) ?: invalidRelationship("Destination account does not exist")
        if (destination.isArchived && destination.id != existing?.counterpartyAccountId) invalidRelationship("Destination account is archived")
        if (command.destinationAmount == null || command.destinationCurrency == null) invalidRelationship("Transfer destination amount and currency are required")
        return destination
    }

    private suspend fun validateCategory(command: NewLedgerTransaction, dao: LedgerDao, existing: TransactionEntity?) {
        // Only income and expense take a user category. The other kinds are categorized
        // automatically in prepare and must arrive with no category.
        val expected = when (command.kind) {
            TransactionKind.INCOME -> "income"
            TransactionKind.EXPENSE -> "expense"
            TransactionKind.TRANSFER,
            TransactionKind.BALANCE_INCREASE,
            TransactionKind.BALANCE_DECREASE -> null
        }
        if (expected == null) {
            if (command.categoryId != null) invalidRelationship("This transaction kind is categorized automatically")
            return
        }
        val identifier = command.categoryId ?: invalidRelationship("Income and expense require a category")
        val category = dao.category(identifier) ?: invalidRelationship("Category does not exist")
        // A category the transaction already uses is kept even if it is no longer selectable.
        val retainedExisting = category.id == existing?.categoryId
        if (!retainedExisting) {
            val parent = category.parentCategoryId?.let { dao.category(it) }
            if (!category.isSelectable(parent)) invalidRelationship("Category is inactive or has the wrong transaction type")
        }
        // Even a retained category must match the kind, so switching an expense to income while
        // keeping its old category fails here.
        if (category.transactionType != expected) invalidRelationship("Category is inactive or has the wrong transaction type")
    }

    /**
     * Only tags not already on the row are checked, and activeCount must equal their number, so
     * one missing or deleted tag fails the whole write. Example: existing {a, b} with command {b,
     * c} checks only {c}.
     */
    private suspend fun validateTags(command: NewLedgerTransaction, dao: LedgerDao, existingTagIds: Set<String>) {
        if (command.tagIds.isEmpty()) return
        command.tagIds.forEach(::validateIdentifier)
        val newTagIds = command.tagIds - existingTagIds
        if (newTagIds.isEmpty()) return
        val activeCount = dao.activeTagCount(newTagIds.toList())
        if (activeCount != newTagIds.size) invalidRelationship("Every new transaction tag must exist and not be deleted")
    }

    /**
     * Throws INVALID_TIMESTAMP when updatedAt precedes createdAt, or when ZoneId.of rejects the
     * identifier for any reason.
     */
    private fun validateTimestamp(command: NewLedgerTransaction, createdAtEpochMillis: Long): ZoneId {
        if (command.updatedAt.toEpochMilli() < createdAtEpochMillis) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_TIMESTAMP, "updatedAt cannot precede createdAt")
        }
        return try { ZoneId.of(command.aggregationTimeZoneIdentifier) } catch (_: Exception) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_TIMESTAMP, "Invalid IANA time-zone identifier")
        }
    }

    /**
     * Only these four fields feed the account amount. Notes, timestamps, categories and flags can
     * change without a new conversion.
     */
    private fun postingInputsChanged(existing: TransactionEntity, updated: TransactionEntity): Boolean =
        existing.amountDecimal != updated.amountDecimal ||
            existing.kind != updated.kind ||
            existing.accountId != updated.accountId ||
            existing.currencyCode != updated.currencyCode

    private fun convertPosting(
        amount: Money,
        from: CurrencyCode,
        to: CurrencyCode,
        snapshot: CurrencySettingsSnapshot?
    ): Money {
        // The same currency needs no rate. Otherwise a null snapshot and a null conversion result
        // both become MISSING_EXCHANGE_RATE. A converted value that positive rejects with
        // IllegalArgumentException becomes INVALID_CURRENCY.
        if (from == to) return amount.positive(to)
        val converted = snapshot?.convert(amount.toBigDecimal(), from.name, to.name)
            ?: throw LedgerWriteException(
                LedgerWriteFailureReason.MISSING_EXCHANGE_RATE,
                "Exchange rate unavailable for ${from.name}/${to.name}"
            )
        return try {
            Money.from(converted).positive(to)
        } catch (_: IllegalArgumentException) {
            throw LedgerWriteException(LedgerWriteFailureReason.INVALID_CURRENCY, "Converted amount must be positive after account-currency rounding")
        }
    }

    /**
     * Parses the signed stored account amount; zero is rejected for every posting.
     */
    private fun accountAmount(transaction: TransactionEntity): Money {
        val amount = Money.parse(transaction.accountAmountDecimal)
        if (amount.toBigDecimal().signum() == 0) invalidRelationship("Account amount must not be zero")
        return amount
    }


    /**
     * multiplier 1 applies the posting and -1 reverses it.
     */
    private suspend fun applyAccountChange(dao: LedgerDao, transaction: TransactionEntity, multiplier: Int) {
        applyBalanceChanges(dao, listOf(transaction.accountId to accountAmount(transaction) * multiplier), transaction.updatedAtEpochMillis)
    }

    private suspend fun applyBalanceChanges(
        dao: LedgerDao,
        changes: List<Pair<String, Money>>,
        updatedAtEpochMillis: Long,
    ) {
        // Changes are summed per account before any read, so an account listed twice gets a single
        // update. Example: [(A, -20), (A, +25)] becomes A +5. An account's updatedAt only moves
        // forward: it takes the later of the stored value and the given time, or the given time
        // when none is stored.
        val required = changes.groupBy { it.first }
            .mapValues { values -> values.value.fold(Money.ZERO) { total, item -> total + item.second } }
        val updates = required.map { (accountId, amount) ->
            val account = dao.account(accountId) ?: invalidRelationship(
                "Transaction account does not exist",
            )
            val nextBalance = Money.parse(account.cachedBalanceDecimal) + amount
            account.copy(
                cachedBalanceDecimal = nextBalance.canonical,
                updatedAtEpochMillis = account.updatedAtEpochMillis?.let { maxOf(it, updatedAtEpochMillis) }
                    ?: updatedAtEpochMillis,
            )
        }
        dao.updateAccounts(updates)
    }

    private suspend fun applySummary(
        dao: LedgerDao,
        transaction: TransactionEntity,
        direction: Int,
    ) {
        // Finds the summary row this transaction belongs to and writes back the changed totals.
        // The row is deleted when its record count reaches zero.
        val zone = ZoneId.of(transaction.aggregationTimeZoneIdentifier)
        val key = summaryKey(transaction, zone)
        val existing = dao.dailySummary(key)
        val updated = updatedSummary(
            transaction = transaction,
            direction = direction,
            existing = existing,
        )
        if (updated == null) {
            dao.deleteDailySummary(key)
        } else {
            dao.upsertDailySummaries(listOf(updated))
        }
    }

    private fun updatedSummary(
        transaction: TransactionEntity,
        direction: Int,
        existing: LedgerDailySummaryEntity?,
        canonicalAll: Boolean = true,
    ): LedgerDailySummaryEntity? {
        // Removing a contribution from a missing row, or pushing the count below zero, means the
        // stored summaries no longer match the transactions, and the write is rejected.
        require(direction == 1 || direction == -1)
        val zone = ZoneId.of(transaction.aggregationTimeZoneIdentifier)
        val key = summaryKey(transaction, zone)
        if (existing == null && direction < 0) {
            invalidRelationship("Daily summary is missing for an active transaction")
        }

        // Only normal income and expense rows not excluded from statistics add their original
        // amount to amountDecimal. Every row adds its signed account amount to netAmountDecimal
        // and one to recordCount. Example: count 2 with net -30, after removing an expense of -10,
        // becomes count 1 with net -20.
        val countsStatistic = transaction.kind in setOf("income", "expense") &&
            transaction.statusCode == TransactionStatus.NORMAL.storageValue &&
            !transaction.isExcludedFromStatistics
        val amount = if (countsStatistic) {
            Money.parse(transaction.amountDecimal).times(direction)
        } else {
            Money.ZERO
        }
        val count = (existing?.recordCount ?: 0) + direction
        if (count < 0) {
            invalidRelationship("Daily summary record count cannot be negative")
        }
        if (count == 0) return null

        val evidenceInstant = Instant.ofEpochMilli(transaction.timestampEpochMillis)
        val localDate = evidenceInstant.atZone(zone).toLocalDate()
        // The day start uses the transaction's own aggregation zone, the same one the key uses.
        // firstCreatedAtEpochMillis takes the minimum, so it can only move earlier, even when a
        // contribution is removed.
        return LedgerDailySummaryEntity(
            key = key,
            timeZoneIdentifier = zone.id,
            dayEpochMillis = localDate.atStartOfDay(zone).toInstant().toEpochMilli(),
            accountId = transaction.accountId,
            categoryId = summaryCategoryId(transaction),
            accountCurrencyCode = transaction.accountCurrencyCode,
            netAmountDecimal = sumAmounts(
                canonicalAll,
                existing?.netAmountDecimal,
                accountAmount(transaction).times(direction),
            ),
            currencyCode = transaction.currencyCode,
            kind = transaction.kind,
            amountDecimal = sumAmounts(canonicalAll, existing?.amountDecimal, amount),
            recordCount = count,
            firstCreatedAtEpochMillis = minOf(
                existing?.firstCreatedAtEpochMillis ?: transaction.createdAtEpochMillis,
                transaction.createdAtEpochMillis,
            ),
        )
    }

    /**
     * Adds to the stored total, treating a missing total as zero. The writers store Money's
     * canonical form; the rebuild stores stripped plain strings, so "12.50" plus 2.5 is stored as
     * "15".
     */
    private fun sumAmounts(
        canonicalAll: Boolean,
        stored: String?,
        addition: Money,
    ): String {
        val total = BigDecimal(stored ?: "0").add(addition.toBigDecimal())
        return if (canonicalAll) {
            Money.from(total).canonical
        } else {
            total.stripTrailingZeros().toPlainString()
        }
    }

    /**
     * Requires exactly two rows, one with a negative and one with a positive account amount;
     * single throws when no row or more than one row matches. The legs must mirror each other's
     * accounts and share group, timestamp, deletion time, note, zone, flags and tag set. Both must
     * stay normal and use the transfer-out and transfer-in system categories.
     */
    internal suspend fun validateTransferPair(dao: LedgerDao, rows: List<TransactionEntity>) {
        require(rows.size == 2) { "transfer_pair" }
        val source = rows.single { BigDecimal(it.accountAmountDecimal).signum() < 0 }
        val destination = rows.single { BigDecimal(it.accountAmountDecimal).signum() > 0 }
        require(source.kind == "transfer" && destination.kind == "transfer")
        require(source.transferGroupId != null && source.transferGroupId == destination.transferGroupId)
        require(source.accountId != destination.accountId)
        require(source.counterpartyAccountId == destination.accountId)
        require(destination.counterpartyAccountId == source.accountId)
        require(source.timestampEpochMillis == destination.timestampEpochMillis)
        require(source.deletedAtEpochMillis == destination.deletedAtEpochMillis)
        require(source.note == destination.note)
        require(source.aggregationTimeZoneIdentifier == destination.aggregationTimeZoneIdentifier)
        require(source.categoryId == SystemPostingCategory.TRANSFER_OUT.id)
        require(destination.categoryId == SystemPostingCategory.TRANSFER_IN.id)
        require(source.statusCode == "normal")
        require(destination.statusCode == "normal")
        require(source.isExcludedFromStatistics == destination.isExcludedFromStatistics)
        require(source.isExcludedFromBudget == destination.isExcludedFromBudget)
        val sourceTags = dao.tagIdsForTransaction(source.id).toSet()
        val destinationTags = dao.tagIdsForTransaction(destination.id).toSet()
        require(sourceTags == destinationTags)
    }

    /**
     * Only income and expense summaries are split by category; other kinds group under no
     * category.
     */
    private fun summaryCategoryId(transaction: TransactionEntity): String? =
        transaction.categoryId.takeIf {
            transaction.kind == "income" || transaction.kind == "expense"
        }

    /**
     * Key fields are joined with "|": zone id, start of the local day in epoch milliseconds,
     * account id, category id or empty, transaction currency, and kind. The same instant can fall
     * on different days in different zones, and so produce different keys.
     */
    private fun summaryKey(transaction: TransactionEntity, zone: ZoneId): String {
        val day = Instant.ofEpochMilli(transaction.timestampEpochMillis)
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli()
        return listOf(
            zone.id,
            day,
            transaction.accountId,
            summaryCategoryId(transaction).orEmpty(),
            transaction.currencyCode,
            transaction.kind,
        ).joinToString("|")
    }

    /**
     * Reads an optional string field of an optional summary as Money, giving zero when either is
     * null.
     */
    private fun LedgerDailySummaryEntity?.money(field: (LedgerDailySummaryEntity) -> String?): Money =
        this?.let(field)?.let(Money::parse) ?: Money.ZERO

    /**
     * Maps an unknown code to INVALID_CURRENCY instead of letting IllegalArgumentException escape.
     */
    private fun currency(value: String): CurrencyCode =
        try {
            CurrencyCode.valueOf(value)
        } catch (cause: IllegalArgumentException) {
            throw LedgerWriteException(
                LedgerWriteFailureReason.INVALID_CURRENCY,
                "Unsupported account currency: $value",
            )
        }

    /**
     * Returns Nothing, so it can end an elvis expression or stand in for a value.
     */
    private fun invalidRelationship(message: String): Nothing =
        throw LedgerWriteException(LedgerWriteFailureReason.INVALID_RELATIONSHIP, message)

    /**
     * Batch rejections carry only a short reason code.
     */
    private fun batchPlanReject(reason: String): Nothing = throw TransactionBatchException(reason)

    /**
     * transaction is the row for the source account. transferIn is the mirror leg on the
     * destination account and is present only for transfers.
     */
    private data class PreparedWrite(
        val transaction: TransactionEntity,
        val transferIn: TransactionEntity?,
        val tagIds: Set<String>,
    )

    /**
     * Converting to a UUID and back rejects strings that UUID.fromString accepts but that are not
     * in full form. "1-1-1-1-1" parses but prints as "00000001-0001-0001-0001-000000000001", so
     * the require fails. Case differences are allowed. Both kinds of failure are reported as
     * INVALID_IDENTIFIER.
     */
    private fun validateIdentifier(value: String) {
        try {
            require(UUID.fromString(value).toString().equals(value, ignoreCase = true))
        } catch (_: IllegalArgumentException) {
            throw LedgerWriteException(
                LedgerWriteFailureReason.INVALID_IDENTIFIER,
                "Persistent identifiers must be UUID strings",
            )
        }
    }
}
