/*
 * Reads the ledger's transaction history from Room for lists, counts, totals and detail views, and
 * passes batch edits, deletion and settlement to a new LedgerWriter on each call. Every read
 * starts from whereClause. It turns a TransactionHistoryFilter into one SQL predicate and a
 * mutable argument list. Callers then add their own placeholders and arguments to that same list,
 * so the order of arguments must match the order of the question marks in the SQL. Pages use
 * keyset paging on timestamp and sortKey. Totals are converted into a base currency using an
 * optional currency snapshot.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.MissingExchangeRateException
import com.pridavio.monaura.core.domain.SystemDefaultCatalog
import com.pridavio.monaura.core.domain.SystemDefaultTranslations
import com.pridavio.monaura.core.domain.TransactionAccountMovement
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionBatchDeletion
import com.pridavio.monaura.core.domain.TransactionBatchPlan
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import com.pridavio.monaura.core.domain.TransactionHistoryCursor
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryOptions
import com.pridavio.monaura.core.domain.TransactionHistoryPage
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.domain.TransactionHistorySummary
import com.pridavio.monaura.core.domain.TransactionPageDirection
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

/**
 * languageProvider is read only by the text search in whereClause, to localize account and
 * category names before matching. currencyRepository may be null, and then totals can only add
 * amounts already in the base currency.
 */
class RoomTransactionHistoryRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository? = null,
    private val languageProvider: () -> String = { Locale.getDefault().toLanguageTag() },
) : TransactionHistoryRepository {
    // Runs inside a Room transaction, so the IDs come from one consistent view of the table.
    // linkedSetOf keeps the order the cursor returns, and a repeated ID is stored only once. The
    // query has no ORDER BY, so that order is whatever SQLite yields.
    override suspend fun batchSelectionIds(filter: TransactionHistoryFilter): Set<String> = database.withTransaction {
        val (predicate, arguments) = whereClause(filter)
        val result = linkedSetOf<String>()
        database.openHelper.readableDatabase.query(
            SimpleSQLiteQuery("SELECT t.id FROM transactions t WHERE $predicate", arguments.toTypedArray()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Checked on every row so that a cancelled coroutine stops a long scan right away
                // instead of reading the whole cursor.
                coroutineContext.ensureActive()
                result += cursor.getString(0)
            }
        }
        result
    }

    // The repository keeps no writer state, so each write builds a fresh LedgerWriter over the
    // same database.
    override suspend fun prepareBatch(
        ids: Set<String>,
        action: TransactionBatchAction,
        targetId: String?,
    ): TransactionBatchPlan = LedgerWriter(database).prepareBatch(ids, action, targetId)

    override suspend fun applyBatch(plan: TransactionBatchPlan): TransactionBatchDeletion? =
        LedgerWriter(database).applyBatch(plan)

    override suspend fun undoBatchDeletion(token: TransactionBatchDeletion) {
        LedgerWriter(database).undoBatchDeletion(token)
    }

    override suspend fun loadOptions(): TransactionHistoryOptions {
        val dao = database.ledgerDao()
        val accounts = dao.allAccounts()
        val categories = dao.allCategories()
        val categoryById = categories.associateBy { it.id }
        val accountOptions = accounts.map { account ->
            TransactionAccountOption(
                account.id,
                account.displayName(),
                CurrencyCode.valueOf(account.currencyCode),
                Money.parse(account.cachedBalanceDecimal),
                account.icon,
                account.color,
                account.lastFourDigits,
                account.type,
                account.cardCoverImagePath,
                account.isArchived,
                account.customIconPath,
            )
        }
        // Only expense and income categories are offered as options; categories whose
        // transactionType has any other stored value are left out.
        val manualTypes = setOf(TransactionKind.EXPENSE.storageValue, TransactionKind.INCOME.storageValue)
        // A category counts as archived or deleted if its direct parent is, which covers one level
        // of nesting. The later first call cannot fail, because the filter only lets through types
        // equal to an entry's storageValue.
        val categoryOptions = categoryById.values.filter { it.transactionType in manualTypes }.map { category ->
            val parent = category.parentCategoryId?.let(categoryById::get)
            TransactionCategoryOption(
                category.id,
                category.displayName(),
                category.icon,
                category.systemIdentifier,
                category.color,
                category.parentCategoryId,
                category.customIconPath,
                category.isArchived || parent?.isArchived == true,
                category.isDeleted || parent?.isDeleted == true,
                TransactionKind.entries.first { it.storageValue == category.transactionType },
            )
        }
        val tags = dao.allTags().map { TransactionTagOption(it.id, it.name, it.color, it.isDeleted) }
        // The base currency comes from the currency settings first, then from the first account's
        // currency, and finally from the literal "CNY" when there are no settings and no accounts.
        return TransactionHistoryOptions(
            accounts = accountOptions,
            categories = categoryOptions,
            tags = tags,
            baseCurrencyCode = currencyRepository?.load()?.baseCurrency?.name
                ?: accounts.firstOrNull()?.currencyCode
                ?: "CNY",
        )
    }

    // Returns at most limit items plus a hasMore flag. The cursor of the last item shown becomes
    // the anchor for the next OLDER or NEWER call.
    override suspend fun loadPage(
        filter: TransactionHistoryFilter,
        direction: TransactionPageDirection,
        anchor: TransactionHistoryCursor?,
        limit: Int,
    ): TransactionHistoryPage {
        // Both require calls throw IllegalArgumentException. The second one ties the anchor to the
        // direction: an INITIAL load has no anchor, and paging in either direction must have one.
        require(limit in 1..100)
        require((direction == TransactionPageDirection.INITIAL) == (anchor == null)) {
            "INITIAL requires no anchor; OLDER/NEWER require an anchor"
        }
        val dao = database.ledgerDao()
        // One extra row tells whether another page exists.
        val rows = dao.transactionHistoryRows(historyQuery(filter, direction, anchor, limit + 1))
        val hasMore = rows.size > limit
        val pageRows = rows.take(limit)
        // Tags are fetched in one query for just the rows on this page, not the extra look-ahead
        // row.
        val tagsById = tagsByTransaction(pageRows.map(TransactionHistoryRow::id))
        val domainRows = pageRows.map { row -> row.toDomain(tagsById[row.id].orEmpty()) }
        // A NEWER query sorts ascending so that it takes the rows closest to the anchor, and
        // reversing them restores newest-first. Example: anchor at 100, rows at 101, 102 and 103,
        // limit 2: the query returns 101, 102 and 103, hasMore is true, and the items are 102 then
        // 101.
        return TransactionHistoryPage(
            items = if (direction == TransactionPageDirection.NEWER) domainRows.reversed() else domainRows,
            hasMore = hasMore,
        )
    }

    // Uses the same predicate as the pages, but with no joins, because whereClause refers only to
    // t and to its own subqueries.
    override suspend fun loadCount(filter: TransactionHistoryFilter): Int {
        val (predicate, arguments) = whereClause(filter)
        val dao = database.ledgerDao()
        return dao.transactionHistoryCount(
            SimpleSQLiteQuery("SELECT COUNT(*) FROM transactions t WHERE $predicate", arguments.toTypedArray()),
        )
    }

    // Income and expense add up only normal rows that are not excluded from statistics. The count
    // covers every row that matches the filter. Any failed amount parse counts as zero.
    override suspend fun loadSummary(
        filter: TransactionHistoryFilter,
        baseCurrencyCode: String,
    ): TransactionHistorySummary {
        val dao = database.ledgerDao()
        val rows = dao.transactionAmountRows(amountQuery(filter))
        val netAccountRows = dao.transactionNetAmountRows(netAmountQuery(filter))
        val snapshot = currencyRepository?.load()
        var income = BigDecimal.ZERO
        var expense = BigDecimal.ZERO
        rows
            .filter { it.kind in setOf("income", "expense") }
            .filter { it.statusCode == TransactionStatus.NORMAL.storageValue && !it.isExcludedFromStatistics }
            .forEach { row ->
                val amount = row.amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO
                // Conversion chain: use the snapshot rate if there is one; otherwise take the
                // amount unchanged when it is already in the base currency; otherwise a zero
                // amount stays zero. Any other amount throws MissingExchangeRateException.
                // Example: 0 EUR with no rate gives 0, but 5 EUR with no rate throws.
                val converted = snapshot?.convert(amount, row.currencyCode, baseCurrencyCode)
                    ?: if (row.currencyCode == baseCurrencyCode) amount else null
                    ?: if (amount.signum() == 0) BigDecimal.ZERO else throw MissingExchangeRateException(row.currencyCode)
                // Because of the filter above, only these two kinds reach this point.
                if (row.kind == TransactionKind.INCOME.storageValue) {
                    income += converted
                } else if (row.kind == TransactionKind.EXPENSE.storageValue) {
                    expense += converted
                }
            }
        // Net adds up the signed account-side amounts in each account's own currency. Unlike
        // income and expense, these rows are not filtered by status or by the statistics flag, and
        // transfers are included.
        val net = netAccountRows.fold(BigDecimal.ZERO) { accumulator, row ->
            val amount = row.signedAmountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO
            val converted = snapshot?.convert(amount, row.currencyCode, baseCurrencyCode)
                ?: if (row.currencyCode == baseCurrencyCode) amount else null
                ?: if (amount.signum() == 0) BigDecimal.ZERO else throw MissingExchangeRateException(row.currencyCode)
            accumulator + converted
        }
        // rows.size counts every row that matches the filter, including transfers and non-normal
        // rows that the totals skipped.
        return TransactionHistorySummary(income, expense, net, rows.size, baseCurrencyCode)
    }

    // Returns null for a missing or soft-deleted ID. A transfer also lists both of its legs as
    // account movements.
    override suspend fun loadDetail(id: String): TransactionHistoryItem? {
        val dao = database.ledgerDao()
        val row = dao.transactionHistoryRows(
            SimpleSQLiteQuery(
                "$BASE_SELECT WHERE t.id = ? AND t.isSoftDeleted = 0 LIMIT 1",
                arrayOf(id),
            ),
        ).singleOrNull() ?: return null
        // Holds only the row's own account and its counterparty, so a leg posted to any other
        // account is dropped from the movements.
        val accounts = buildMap {
            dao.account(row.accountId)?.let { put(it.id, it) }
            row.counterpartyAccountId?.let { dao.account(it)?.let { account -> put(account.id, account) } }
        }
        val record = dao.transaction(id)
        val transferLegs = record?.transferGroupId?.let { groupId -> dao.transferPair(groupId) }.orEmpty()
        // A transfer group supplies both legs; otherwise the single record is the only leg. If the
        // record lookup returns null, there are no movements.
        val rawLegs = transferLegs.ifEmpty { listOfNotNull(record) }
        val movements = rawLegs.mapNotNull { leg ->
            val account = accounts[leg.accountId] ?: return@mapNotNull null
            // A leg whose account amount cannot be parsed is left out instead of being shown as
            // zero.
            val delta = leg.accountAmountDecimal.toBigDecimalOrNull() ?: return@mapNotNull null
            TransactionAccountMovement(
                account.id,
                account.displayName(),
                account.icon,
                account.color,
                delta,
                leg.accountCurrencyCode,
                account.customIconPath,
            )
        }.sortedWith(TransactionMovementComparator(row))
        return row.toDomain(tagsByTransaction(listOf(id))[id].orEmpty())
            .copy(accountMovements = movements)
    }

    // requireNotNull throws IllegalArgumentException when the ID is unknown.
    override suspend fun setDeleted(id: String, deleted: Boolean) {
        val dao = database.ledgerDao()
        val record = requireNotNull(dao.transaction(id))
        // The time is clamped so it is never earlier than the record's creation time. Example: if
        // the clock reads 09:00 and the record was created at 09:05, 09:05 is used.
        val occurredAt = Instant.now().let { now ->
            val createdAt = Instant.ofEpochMilli(record.createdAtEpochMillis)
            if (now >= createdAt) now else createdAt
        }
        // The first argument carries the deletion time only when deleting; restoring passes null.
        // The same clamped time is also passed as the time of the change.
        LedgerWriter(database).setDeleted(id, occurredAt.takeIf { deleted }, occurredAt)
    }

    override suspend fun recordSettlement(
        id: String,
        status: TransactionStatus,
        accountId: String,
        amount: BigDecimal,
    ) {
        LedgerWriter(database).recordSettlement(id, status, accountId, amount, Instant.now())
    }

    // An empty ID list returns early with no query. Transactions without tags do not appear in the
    // map, which is why callers use orEmpty.
    private suspend fun tagsByTransaction(ids: List<String>): Map<String, List<TransactionTagOption>> {
        if (ids.isEmpty()) return emptyMap()
        return database.ledgerDao().tagsForTransactions(ids)
            .groupBy(TransactionHistoryTagRow::transactionId)
            .mapValues { rows ->
                rows.value.map { TransactionTagOption(it.id, it.name, it.color) }
            }
    }

    // Keyset paging: rows strictly after the anchor in the chosen direction, with sortKey breaking
    // ties on equal timestamps. Example: OLDER with anchor (500, "b") keeps rows with timestamp
    // below 500, or timestamp 500 with sortKey below "b".
    private suspend fun historyQuery(
        filter: TransactionHistoryFilter,
        direction: TransactionPageDirection,
        anchor: TransactionHistoryCursor?,
        limit: Int,
    ): SimpleSQLiteQuery {
        val (baseClause, baseArguments) = whereClause(filter)
        val newer = direction == TransactionPageDirection.NEWER
        val sql = StringBuilder("$BASE_SELECT WHERE ")
        sql.append(baseClause)
        // This is the same list object, not a copy. Adding to it adds the anchor and limit
        // arguments after the filter's arguments, in the order their placeholders appear in the
        // SQL.
        val arguments = baseArguments
        anchor?.let { cursor ->
            val operator = if (newer) ">" else "<"
            sql.append(
                " AND (t.timestampEpochMillis $operator ? OR " +
                    "(t.timestampEpochMillis = ? AND t.sortKey $operator ?))",
            )
            // The timestamp goes in twice because it fills two placeholders: the strict comparison
            // and the equality for the tie-break.
            arguments += cursor.timestamp.toEpochMilli()
            arguments += cursor.timestamp.toEpochMilli()
            arguments += cursor.sortKey
        }
        // The sort direction must match the comparison operator. Otherwise the LIMIT would take
        // rows far from the anchor instead of the nearest ones.
        sql.append(if (newer) " ORDER BY t.timestampEpochMillis ASC, t.sortKey ASC" else " ORDER BY t.timestampEpochMillis DESC, t.sortKey DESC")
        sql.append(" LIMIT ?")
        arguments += limit
        return SimpleSQLiteQuery(sql.toString(), arguments.toTypedArray())
    }

    // Unlike BASE_SELECT, the source account is left joined here, so a transaction whose account
    // row is absent is still included in the totals.
    private suspend fun amountQuery(filter: TransactionHistoryFilter): SimpleSQLiteQuery {
        val (where, arguments) = whereClause(filter)
        return SimpleSQLiteQuery(
            "SELECT t.amountDecimal, t.kind, t.currencyCode, t.statusCode, t.isExcludedFromStatistics " +
                "FROM transactions t " +
                "LEFT JOIN accounts source ON source.id = t.accountId " +
                "LEFT JOIN accounts destination ON destination.id = t.counterpartyAccountId " +
                "LEFT JOIN categories category ON category.id = t.categoryId " +
                "WHERE $where",
            arguments.toTypedArray(),
        )
    }

    // When the filter names one account, the extra argument goes after the predicate's arguments
    // to match the trailing placeholder.
    private suspend fun netAmountQuery(filter: TransactionHistoryFilter): SimpleSQLiteQuery {
        val (where, arguments) = whereClause(filter)
        val accountId = filter.accountId
        if (accountId != null) {
            arguments += accountId
            return SimpleSQLiteQuery(
                "SELECT t.accountAmountDecimal AS signedAmountDecimal, t.accountCurrencyCode AS currencyCode " +
                    "FROM transactions t " +
                    "LEFT JOIN accounts source ON source.id = t.accountId " +
                    "LEFT JOIN accounts destination ON destination.id = t.counterpartyAccountId " +
                    "LEFT JOIN categories category ON category.id = t.categoryId " +
                    "WHERE $where AND t.accountId = ?",
                arguments.toTypedArray(),
            )
        }
        return SimpleSQLiteQuery(
            "SELECT t.accountAmountDecimal AS signedAmountDecimal, t.accountCurrencyCode AS currencyCode " +
                "FROM transactions t " +
                "LEFT JOIN accounts source ON source.id = t.accountId " +
                "LEFT JOIN accounts destination ON destination.id = t.counterpartyAccountId " +
                "LEFT JOIN categories category ON category.id = t.categoryId " +
                "WHERE $where",
            arguments.toTypedArray(),
        )
    }

    // Always starts with the soft-delete check, so the joined predicate is never empty. Each
    // condition is ANDed in, and its arguments are added in the same order as its placeholders.
    private suspend fun whereClause(filter: TransactionHistoryFilter): Pair<String, MutableList<Any>> {
        val predicates = mutableListOf("t.isSoftDeleted = 0")
        val arguments = mutableListOf<Any>()
        // When both eligibility flags are set, the status condition appears twice; the duplicate
        // gives the same result as one.
        if (filter.budgetEligibleOnly) {
            predicates += "t.statusCode = 'normal'"
            predicates += "t.isExcludedFromBudget = 0"
        }
        if (filter.statisticsEligibleOnly) {
            predicates += "t.statusCode = 'normal'"
            predicates += "t.isExcludedFromStatistics = 0"
        }
        filter.kind?.let {
            predicates += "t.kind = ?"
            arguments += it.storageValue
        }
        filter.systemFilter?.let { systemFilter ->
            val identifiers = SystemPostingCategory.filterIds(systemFilter)
            predicates += "t.categoryId IN (${identifiers.joinToString(",") { "?" }})"
            arguments.addAll(identifiers)
        }
        filter.accountId?.let {
            predicates += "t.accountId = ?"
            arguments += it
        }
        if (filter.accountIds.isNotEmpty()) {
            // The ID sets are sorted so that equal filters always produce the same SQL and the
            // same argument order.
            val accountIds = filter.accountIds.sorted()
            val placeholders = accountIds.joinToString(",") { "?" }
            predicates += "t.accountId IN ($placeholders)"
            arguments.addAll(accountIds)
        }
        // Matches the category and its direct children only. Grandchildren are not reached,
        // because the subquery looks one level down.
        filter.categoryId?.let {
            predicates += "(t.categoryId = ? OR t.categoryId IN " +
                "(SELECT id FROM categories WHERE parentCategoryId = ?))"
            arguments += it
            arguments += it
        }
        if (filter.categoryIds.isNotEmpty()) {
            val categoryIds = filter.categoryIds.sorted()
            val placeholders = categoryIds.joinToString(",") { "?" }
            if (filter.includeCategoryDescendants) {
                predicates += "(t.categoryId IN ($placeholders) OR " +
                    "t.categoryId IN (SELECT id FROM categories WHERE parentCategoryId IN ($placeholders)))"
                arguments.addAll(categoryIds)
                arguments.addAll(categoryIds)
            } else {
                predicates += "t.categoryId IN ($placeholders)"
                arguments.addAll(categoryIds)
            }
        }
        // The time window is half-open, start inclusive and end exclusive. Adjacent windows
        // therefore never count a transaction twice.
        filter.startInclusive?.let {
            predicates += "t.timestampEpochMillis >= ?"
            arguments += it.toEpochMilli()
        }
        filter.endExclusive?.let {
            predicates += "t.timestampEpochMillis < ?"
            arguments += it.toEpochMilli()
        }
        // A transaction matches if it carries any one of the selected tags, not all of them.
        if (filter.tagIds.isNotEmpty()) {
            val placeholders = filter.tagIds.joinToString(",") { "?" }
            predicates += "EXISTS (SELECT 1 FROM transaction_tags selected_tags " +
                "WHERE selected_tags.transactionId = t.id AND selected_tags.tagId IN ($placeholders))"
            arguments.addAll(filter.tagIds.sorted())
        }
        // Whitespace-only text is ignored. Names are matched in Kotlin on localized,
        // accent-stripped keys, and the SQL only receives the matching IDs.
        val needle = filter.text.trim().takeIf(String::isNotEmpty)
        if (needle != null) {
            val ledgerDao = database.ledgerDao()
            val language = languageProvider()
            val normalizedNeedle = searchKey(needle)

            fun categoryName(category: CategoryEntity): String =
                historyCategoryName(category.systemIdentifier, category.storedName, language)

            val accountIds = ledgerDao.allAccounts()
                .filter { searchKey(SystemDefaultCatalog.accountName(it.systemIdentifier, it.storedName, language)).contains(normalizedNeedle) }
                .map(AccountEntity::id)
            val categoriesById = ledgerDao.allCategories().associateBy(CategoryEntity::id)
            // A child category is matched against the text "Parent > Child". For example,
            // searching for "food > lun" can find a child named Lunch under Food.
            val categoryIds = categoriesById.values
                .filter { category ->
                    val parentPrefix = category.parentCategoryId?.let { categoriesById[it] }
                        ?.let { parent ->
                            "${categoryName(parent)} > "
                        }.orEmpty()
                    searchKey("$parentPrefix${categoryName(category)}").contains(normalizedNeedle)
                }
                .map(CategoryEntity::id)
            val tagIds = ledgerDao.allTags()
                .filter { searchKey(it.name).contains(normalizedNeedle) }
                .map(TagEntity::id)
            // The note argument is added before the inClause calls because its placeholder comes
            // first in the predicate. The note is compared in lowercase but without accent
            // stripping.
            arguments += needle.lowercase(Locale.ROOT)
            predicates += "(instr(LOWER(t.note), ?) > 0 OR " +
                "${inClause(arguments, "t.accountId", accountIds)} OR " +
                "${inClause(arguments, "t.counterpartyAccountId", accountIds)} OR " +
                "${inClause(arguments, "t.categoryId", categoryIds)} OR " +
                "EXISTS (SELECT 1 FROM transaction_tags search_tags " +
                "WHERE search_tags.transactionId = t.id AND ${inClause(arguments, "search_tags.tagId", tagIds)}))"
        }
        return predicates.joinToString(" AND ") to arguments
    }

    // Adds its IDs to arguments in the same order as the placeholders it writes, so callers must
    // call it in the order the fragments appear in the SQL.
    private fun inClause(
        arguments: MutableList<Any>,
        column: String,
        identifiers: List<String>,
    ): String {
        // "0" is false in SQLite, so that OR branch never matches and no arguments are added,
        // which keeps the placeholder count aligned.
        if (identifiers.isEmpty()) return "0"
        arguments.addAll(identifiers)
        return "$column IN (${identifiers.joinToString(",") { "?" }})"
    }

    // Column aliases must match the fields of TransactionHistoryRow. The inner join on source
    // drops any transaction whose account row is absent from pages and detail views. COALESCE
    // treats a missing category or parent as not archived.
    private companion object {
        const val BASE_SELECT = """
            SELECT
                t.id,
                t.sortKey,
                t.settlementTransactionId,
                t.amountDecimal,
                t.kind,
                t.currencyCode,
                t.statusCode,
                t.timestampEpochMillis,
                t.createdAtEpochMillis,
                t.accountAmountDecimal,
                t.note,
                t.isExcludedFromStatistics,
                t.isExcludedFromBudget,
                t.attachmentPathsJson,
                t.accountId,
                source.storedName AS accountName,
                source.icon AS accountIcon,
                source.customIconPath AS accountCustomIconPath,
                source.color AS accountColor,
                source.currencyCode AS accountCurrencyCode,
                t.counterpartyAccountId,
                destination.storedName AS destinationAccountName,
                destination.icon AS destinationAccountIcon,
                destination.customIconPath AS destinationAccountCustomIconPath,
                destination.color AS destinationAccountColor,
                destination.currencyCode AS destinationAccountCurrencyCode,
                t.categoryId,
                category.storedName AS categoryName,
                category.isDeleted AS categoryIsDeleted,
                COALESCE(category.isArchived, 0) OR COALESCE(parentCategory.isArchived, 0) AS categoryIsArchived,
                parentCategory.storedName AS categoryParentName,
                category.icon AS categoryIcon,
                category.customIconPath AS categoryCustomIconPath,
                category.color AS categoryColor,
                source.systemIdentifier AS accountSystemIdentifier,
                destination.systemIdentifier AS destinationSystemIdentifier,
                category.systemIdentifier AS categorySystemIdentifier,
                parentCategory.systemIdentifier AS categoryParentSystemIdentifier
            FROM transactions t
            INNER JOIN accounts source ON source.id = t.accountId
            LEFT JOIN accounts destination ON destination.id = t.counterpartyAccountId
            LEFT JOIN categories category ON category.id = t.categoryId
            LEFT JOIN categories parentCategory ON parentCategory.id = category.parentCategoryId
        """
    }
}

/**
 * The display names use Locale.getDefault rather than the repository's languageProvider. An
 * unknown kind falls back to EXPENSE, an unknown status to NORMAL, and an unparseable amount to
 * zero.
 */
internal fun TransactionHistoryRow.toDomain(
    tags: List<TransactionTagOption>,
): TransactionHistoryItem {
    // A transfer row counts as incoming when its account-side amount is positive. The strict
    // toBigDecimal runs only for transfer rows, because && stops first, and it throws on a
    // non-numeric value.
    val isTransfer =
        kind == "transfer" &&
            accountAmountDecimal.toBigDecimal() > BigDecimal.ZERO
    return TransactionHistoryItem(
        id = id,
        sortKey = sortKey,
        amount = amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO,
        currencyCode = currencyCode,
        kind = TransactionKind.entries.firstOrNull { it.storageValue == kind } ?: TransactionKind.EXPENSE,
        status = TransactionStatus.entries.firstOrNull { it.storageValue == statusCode } ?: TransactionStatus.NORMAL,
        timestamp = Instant.ofEpochMilli(timestampEpochMillis),
        createdAt = Instant.ofEpochMilli(createdAtEpochMillis),
        note = note,
        isExcludedFromBudget = isExcludedFromBudget,
        isExcludedFromStatistics = isExcludedFromStatistics,
        attachmentPaths = decodeHistoryStringList(attachmentPathsJson),
        accountId = accountId,
        accountName = SystemDefaultCatalog.accountName(
            identifier = accountSystemIdentifier,
            storedName = accountName,
            language = Locale.getDefault().toLanguageTag(),
        ),
        accountIcon = accountIcon,
        accountColor = accountColor,
        counterpartyAccountId = counterpartyAccountId,
        destinationAccountName = destinationAccountName?.let {
            SystemDefaultCatalog.accountName(
                identifier = destinationSystemIdentifier,
                storedName = it,
                language = Locale.getDefault().toLanguageTag(),
            )
        },
        categoryId = categoryId,
        categoryName = categoryName?.let {
            historyCategoryName(
                identifier = categorySystemIdentifier,
                storedName = it,
                language = Locale.getDefault().toLanguageTag(),
            )
        },
        categoryIcon = categoryIcon,
        categoryColor = categoryColor,
        tags = tags,
        categoryCustomIconPath = categoryCustomIconPath,
        accountCurrencyCode = accountCurrencyCode,
        destinationAccountIcon = destinationAccountIcon,
        destinationAccountColor = destinationAccountColor,
        destinationAccountCurrencyCode = destinationAccountCurrencyCode,
        accountCustomIconPath = accountCustomIconPath,
        destinationAccountCustomIconPath = destinationAccountCustomIconPath,
        categoryParentName = categoryParentName?.let {
            historyCategoryName(
                identifier = categoryParentSystemIdentifier,
                storedName = it,
                language = Locale.getDefault().toLanguageTag(),
            )
        },
        isTransferIn = isTransfer,
        settlementTransactionId = settlementTransactionId,
        isCategoryDeleted = categoryIsDeleted == true,
        isCategoryArchived = categoryIsArchived,
    )
}

/**
 * Any malformed JSON, non-array value or non-string element makes the whole list empty, not just
 * the bad element.
 */
private fun decodeHistoryStringList(value: String): List<String> =
    runCatching {
        Json.parseToJsonElement(value).jsonArray.map { Json.decodeFromJsonElement<String>(it) }
    }.getOrDefault(emptyList())

/**
 * NFD splits accented letters into a base letter plus combining marks, and the regex removes the
 * marks. Example: "Café" becomes "cafe", so a search for cafe finds it.
 */
internal fun searchKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

// System posting categories are translated from their source name; others go through the catalog.
internal fun historyCategoryName(
    identifier: String?,
    storedName: String,
    language: String,
): String {
    // A match is found by the stored identifier, and its translation ignores storedName, so
    // renaming a system posting category does not change what is shown.
    val category = SystemPostingCategory.entries.firstOrNull { it.identifier == identifier }
    if (category != null) {
        return SystemDefaultTranslations.text(category.sourceName, language)
    }
    // All other categories, including those with no identifier, are named through the catalog,
    // which is given the stored name.
    return SystemDefaultCatalog.categoryName(identifier, storedName, language)
}
