/*
 * Room data access for a ledger that stores accounts, transactions, categories, tags, budgets and
 * per-day summaries, with amounts kept as decimal text. Most transaction reads skip rows with
 * isSoftDeleted set, but backup, total counts, earliest creation and category-reference checks
 * also see soft-deleted rows. Large reads page by a keyset cursor of (timestampEpochMillis, id):
 * the caller passes back the last row it got, ascending or descending. Some filters, such as
 * history, amount totals and budget expenses, come in as caller-built raw queries.
 * budgetUsesAccount is the only method with a body, and it loops over nextBudgetAccountCandidate.
 */
package com.pridavio.monaura.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.room.Upsert
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Room generates the implementation, and every method is suspend, so each call runs its statement
 * off the caller's thread.
 */
@Dao
interface LedgerDao {
    @Insert
    suspend fun insertAccounts(values: List<AccountEntity>)

    @Update
    suspend fun updateAccounts(values: List<AccountEntity>)

    /**
     * Archived accounts are included here, unlike activeAccounts.
     */
    @Query("SELECT * FROM accounts ORDER BY type, createdAtEpochMillis")
    suspend fun allAccounts(): List<AccountEntity>

    /**
     * Archived accounts are excluded, and the type, createdAtEpochMillis order matches allAccounts.
     */
    @Query("SELECT * FROM accounts WHERE isArchived = 0 ORDER BY type, createdAtEpochMillis")
    suspend fun activeAccounts(): List<AccountEntity>

    /**
     * Gives null when no account has this id.
     */
    @Query("SELECT * FROM accounts WHERE id = :id LIMIT 1")
    suspend fun account(id: String): AccountEntity?

    @Query("SELECT COUNT(*) FROM transaction_tags")
    suspend fun entryCount(): Int

    /**
     * Counts soft-deleted rows too, unlike activeTransactionCount.
     */
    @Query("SELECT COUNT(*) FROM transactions")
    suspend fun transactionCount(): Int

    /**
     * Can return a soft-deleted transaction, so callers must check isSoftDeleted themselves.
     */
    @Query("SELECT * FROM transactions WHERE id = :id LIMIT 1")
    suspend fun transaction(id: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE transferGroupId = :groupId ORDER BY kind")
    suspend fun transferPair(groupId: String): List<TransactionEntity>

    /**
     * Amounts come back as untouched text in replay order, so any arithmetic on them happens in
     * the caller.
     */
    @Query("SELECT accountAmountDecimal FROM transactions WHERE isSoftDeleted = 0 AND accountId = :accountId AND timestampEpochMillis >= :fromEpochMillis ORDER BY timestampEpochMillis, id")
    suspend fun activeAccountAmountsSince(accountId: String, fromEpochMillis: Long): List<String>

    /**
     * Only active transactions on non-deleted accounts that are included in the total. The
     * timestampEpochMillis, id order lets callers replay movements in a stable sequence.
     */
    @Query("SELECT a.id AS accountId, t.accountCurrencyCode AS currencyCode, t.accountAmountDecimal AS signedAmountDecimal, t.timestampEpochMillis AS timestampEpochMillis FROM transactions t INNER JOIN accounts a ON a.id = t.accountId WHERE a.includeInTotalAssets = 1 AND t.isSoftDeleted = 0 AND t.timestampEpochMillis >= :fromEpochMillis ORDER BY t.timestampEpochMillis, t.id")
    suspend fun mainTrendMovementsSince(fromEpochMillis: Long): List<AccountTrendMovementRow>

    /**
     * Tag links are written separately through insertTransactionTags.
     */
    @Insert
    suspend fun insertTransactions(values: List<TransactionEntity>)

    @Update
    suspend fun updateTransactions(values: List<TransactionEntity>)

    /**
     * Room maps the raw query's result columns to TransactionHistoryRow properties by name, so the
     * caller's SQL must alias its columns to match.
     */
    @RawQuery
    suspend fun transactionHistoryRows(query: SupportSQLiteQuery): List<TransactionHistoryRow>

    /**
     * The caller's query must yield a single integer column, such as SELECT COUNT(*).
     */
    @RawQuery
    suspend fun transactionHistoryCount(query: SupportSQLiteQuery): Int

    /**
     * As with transactionHistoryRows, column aliases in the caller's SQL decide how
     * TransactionAmountRow is filled.
     */
    @RawQuery
    suspend fun transactionAmountRows(query: SupportSQLiteQuery): List<TransactionAmountRow>

    /**
     * Column names in the raw query must match TransactionNetAmountRow's properties.
     */
    @RawQuery
    suspend fun transactionNetAmountRows(query: SupportSQLiteQuery): List<TransactionNetAmountRow>

    /**
     * Keyset page for the newest-first list. AND binds tighter than OR, so this reads timestamp <
     * t OR (timestamp = t AND id < key). The cursor is the last row of the previous page, and the
     * id tie-break keeps rows that share a timestamp from being skipped or repeated.
     */
    @Query("SELECT * FROM transactions WHERE isSoftDeleted = 0 AND (timestampEpochMillis < :beforeTimestamp OR timestampEpochMillis = :beforeTimestamp AND id < :beforeSortKey) ORDER BY timestampEpochMillis DESC, id DESC LIMIT :limit")
    suspend fun olderTransactions(
        beforeTimestamp: Long,
        beforeSortKey: String,
        limit: Int = 50,
    ): List<TransactionEntity>

    /**
     * AND binds tighter than OR. This counts active rows the account owns, plus active transfer
     * rows that name it as counterparty.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE isSoftDeleted = 0 AND accountId = :accountId OR isSoftDeleted = 0 AND transferGroupId IS NOT NULL AND counterpartyAccountId = :accountId")
    suspend fun accountTransactionCount(accountId: String): Int

    /**
     * Kotlin evaluates the default end at each call, so rows dated after now are left out. The end
     * is inclusive.
     */
    @Query("SELECT * FROM transactions WHERE isSoftDeleted = 0 AND timestampEpochMillis <= :endEpochMillis ORDER BY timestampEpochMillis DESC, id DESC LIMIT :limit")
    suspend fun recentTransactions(
        limit: Int = 5,
        endEpochMillis: Long = System.currentTimeMillis(),
    ): List<TransactionEntity>

    /**
     * A null beforeTimestamp makes the first OR branch true and gives the first page. The id
     * tie-break then works as in olderTransactions. For example, if a page ends at (1000, "b"),
     * the next call returns rows at 1000 with id below "b", then all earlier rows.
     */
    @Query("SELECT * FROM transactions WHERE isSoftDeleted = 0 AND (:beforeTimestamp IS NULL OR timestampEpochMillis < :beforeTimestamp OR timestampEpochMillis = :beforeTimestamp AND id < :beforeSortKey) ORDER BY timestampEpochMillis DESC, id DESC LIMIT :limit")
    suspend fun csvTransactions(
        limit: Int,
        beforeTimestamp: Long? = null,
        beforeSortKey: String = "",
    ): List<TransactionEntity>

    /**
     * Counts the same rows that csvTransactions pages through, so it can size an export.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE isSoftDeleted = 0")
    suspend fun csvTransactionCount(): Int

    /**
     * Only rows the account owns are counted. Counterparty transfer rows are not, unlike
     * accountTransactionCount.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE isSoftDeleted = 0 AND accountId = :accountId")
    suspend fun activeTransactionCountForAccount(accountId: String): Int

    /**
     * Same filter as csvTransactionCount.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE isSoftDeleted = 0")
    suspend fun activeTransactionCount(): Int

    /**
     * MIN over no rows is NULL, which comes back as null. Soft-deleted rows count here.
     */
    @Query("SELECT MIN(createdAtEpochMillis) FROM transactions")
    suspend fun earliestTransactionCreation(): Long?

    @Query("SELECT MIN(timestampEpochMillis) FROM transactions WHERE isSoftDeleted = 0")
    suspend fun earliestTransactionTimestamp(): Long?

    @Query(
        """
        SELECT * FROM transactions WHERE isSoftDeleted = 0 AND timestampEpochMillis >= :start AND timestampEpochMillis <= :end AND
            (timestampEpochMillis > :afterTime OR (timestampEpochMillis = :afterTime AND id > :afterId))
        ORDER BY timestampEpochMillis, id LIMIT :limit
        """,
    )
    /**
     * Ascending keyset page, and both start and end are inclusive. For the first page the cursor
     * must sort before every row, for example afterTime below start. Pass the last row's
     * timestampEpochMillis and id to get the next page.
     */
    suspend fun reportingTransactions(
        start: Long,
        end: Long,
        afterTime: Long,
        afterId: String,
        limit: Int,
    ): List<TransactionEntity>

    /**
     * As an example, amountDecimal "12.50" becomes "+12.50" under an income category and "-12.50"
     * under any other type. Room binds statisticsOnly as 0 or 1. The afterTime and afterId cursor
     * works like reportingTransactions, with the last row returned fed back in.
     */
    @Query(
        """
        SELECT t.id AS id, t.timestampEpochMillis AS timestampEpochMillis, t.kind AS kind,
            CASE WHEN c.transactionType = 'income' THEN '+' || t.amountDecimal ELSE '-' || t.amountDecimal END AS signedAmountDecimal
        FROM transactions t
        INNER JOIN categories c ON c.id = t.categoryId
        WHERE t.isSoftDeleted = 0 AND t.accountId = :accountId AND c.isDeleted = 0 AND
            t.timestampEpochMillis >= :startInclusive AND t.timestampEpochMillis < :endExclusive AND
            (:statisticsOnly = 0 OR t.isExcludedFromStatistics = 0) AND
            (t.timestampEpochMillis > :afterTime OR (t.timestampEpochMillis = :afterTime AND t.id > :afterId))
        ORDER BY t.timestampEpochMillis, t.id LIMIT :limit
        """,
    )
    /**
     * The inner join drops rows with no category or a deleted category. Amount is text, so the
     * sign is prepended as a string. Income categories give "+", every other category type gives
     * "-". The window is half-open, and statisticsOnly false keeps transactions even when they are
     * left out of statistics.
     */
    suspend fun accountIncomeExpenseMovements(
        accountId: String,
        startInclusive: Long,
        endExclusive: Long,
        statisticsOnly: Boolean,
        afterTime: Long,
        afterId: String,
        limit: Int,
    ): List<AccountIncomeExpenseRow>

    /**
     * Counts the same rows activeAccounts returns.
     */
    @Query("SELECT COUNT(*) FROM accounts WHERE isArchived = 0")
    suspend fun activeAccountCount(): Int

    /**
     * Room maps the raw query's result columns to BudgetExpenseRow properties by name.
     */
    @RawQuery
    suspend fun budgetExpenseRows(query: SupportSQLiteQuery): List<BudgetExpenseRow>

    /**
     * Deleted categories are included.
     */
    @Query("SELECT * FROM categories ORDER BY transactionType, createdAtEpochMillis")
    suspend fun allCategories(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE isDeleted = 0 AND transactionType = :transactionType ORDER BY createdAtEpochMillis")
    suspend fun activeCategories(transactionType: String): List<CategoryEntity>

    /**
     * Returns deleted categories too.
     */
    @Query("SELECT * FROM categories WHERE id = :id LIMIT 1")
    suspend fun category(id: String): CategoryEntity?

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM transactions
            WHERE isSoftDeleted = 0 AND categoryId IN (:categoryIds)
        )
        """,
    )
    /**
     * EXISTS stops at the first matching row. Only active transactions count, unlike
     * referencedCategoryIds.
     */
    suspend fun hasActiveTransactionsForCategories(categoryIds: List<String>): Boolean

    /**
     * Soft-deleted transactions still count as references. Ids missing from categories are never
     * returned.
     */
    @Query("SELECT categories.id FROM categories WHERE categories.id IN (:categoryIds) AND EXISTS(SELECT 1 FROM transactions WHERE categoryId = categories.id)")
    suspend fun referencedCategoryIds(categoryIds: List<String>): List<String>

    @Insert
    suspend fun insertCategories(values: List<CategoryEntity>)

    @Update
    suspend fun updateCategories(values: List<CategoryEntity>)

    /**
     * No ORDER BY, so row order is not fixed.
     */
    @Query("SELECT * FROM ledger_daily_summaries")
    suspend fun dailySummaries(): List<LedgerDailySummaryEntity>

    /**
     * key is quoted as an identifier because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM ledger_daily_summaries WHERE `key` = :key LIMIT 1")
    suspend fun dailySummary(key: String): LedgerDailySummaryEntity?

    @Query("SELECT * FROM ledger_daily_summaries WHERE dayEpochMillis BETWEEN :startEpochMillis AND :endEpochMillis ORDER BY `key`")
    suspend fun dailySummariesInRange(
        startEpochMillis: Long,
        endEpochMillis: Long,
    ): List<LedgerDailySummaryEntity>

    /**
     * Counts every summary row, including those with a recordCount of zero.
     */
    @Query("SELECT COUNT(*) FROM ledger_daily_summaries")
    suspend fun dailySummaryCount(): Int

    /**
     * False on an empty table. True once any row was written under another zone id.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ledger_daily_summaries WHERE timeZoneIdentifier != :zoneId)")
    suspend fun hasSummaryInDifferentZone(zoneId: String): Boolean

    /**
     * BETWEEN is inclusive at both ends. DISTINCT collapses rows that share a dayEpochMillis, and
     * days whose recordCount is zero are skipped.
     */
    @Query("SELECT DISTINCT dayEpochMillis FROM ledger_daily_summaries WHERE dayEpochMillis BETWEEN :startEpochMillis AND :endEpochMillis AND recordCount > 0 ORDER BY dayEpochMillis")
    suspend fun activeTransactionDaysBetween(startEpochMillis: Long, endEpochMillis: Long): List<Long>

    /**
     * Same window and recordCount rule as activeTransactionDaysBetween, but it stops at the first
     * hit.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ledger_daily_summaries WHERE dayEpochMillis BETWEEN :start AND :end AND recordCount > 0)")
    suspend fun hasRecordedBetween(start: Long, end: Long): Boolean

    /**
     * Ids compare as text, so afterId is an exclusive text cursor. With no LIMIT, every later row
     * comes back, soft-deleted ones included.
     */
    @Query("SELECT * FROM transactions WHERE id > :afterId ORDER BY id")
    suspend fun backupTransactions(afterId: String): List<TransactionEntity>

    /**
     * Keys with no stored row are simply absent from the result.
     */
    @Query("SELECT * FROM ledger_daily_summaries WHERE `key` IN (:keys)")
    suspend fun backupSummaries(keys: List<String>): List<LedgerDailySummaryEntity>

    /**
     * NULL categoryId is excluded, and each category counts once however many rows use it.
     */
    @Query("SELECT COUNT(DISTINCT categoryId) FROM transactions WHERE categoryId IS NOT NULL AND isSoftDeleted = 0")
    suspend fun usedCategoryCount(): Int

    /**
     * Counts days, not rows, and only days with at least one record.
     */
    @Query("SELECT COUNT(DISTINCT dayEpochMillis) FROM ledger_daily_summaries WHERE recordCount > 0")
    suspend fun activeRecordedDayCount(): Int

    /**
     * Same counting as activeRecordedDayCount, limited to an inclusive window.
     */
    @Query("SELECT COUNT(DISTINCT dayEpochMillis) FROM ledger_daily_summaries WHERE dayEpochMillis BETWEEN :startEpochMillis AND :endEpochMillis AND recordCount > 0")
    suspend fun activeDayCountBetween(startEpochMillis: Long, endEpochMillis: Long): Int

    // Consecutive days share the same (day index - row number) group, so the largest group is the longest streak.
    @Query(
        """
        SELECT COALESCE(MAX(streak), 0) FROM (
            SELECT COUNT(*) AS streak FROM (
                SELECT day_index - ROW_NUMBER() OVER (ORDER BY day_index) AS streak_group FROM (
                    SELECT DISTINCT CAST(ROUND(dayEpochMillis / 86400000.0) AS INTEGER) AS day_index
                    FROM ledger_daily_summaries WHERE recordCount > 0
                )
            ) GROUP BY streak_group
        )
        """,
    )
    /**
     * Each dayEpochMillis becomes a whole count of 86,400,000 ms days. For example, indexes 10,
     * 11, 12, 15 get row numbers 1 to 4 and groups 9, 9, 9, 11, so the streaks are 3 and 1 and the
     * result is 3. With no active days, MAX is NULL and COALESCE returns 0.
     */
    suspend fun longestActiveDayStreak(): Int

    /**
     * Inserts new keys and replaces rows whose primary key already exists.
     */
    @Upsert
    suspend fun upsertDailySummaries(values: List<LedgerDailySummaryEntity>)

    /**
     * A key with no row deletes nothing.
     */
    @Query("DELETE FROM ledger_daily_summaries WHERE `key` = :key")
    suspend fun deleteDailySummary(key: String)

    @Insert
    suspend fun insertTransactionTags(values: List<TransactionTagCrossRef>)

    /**
     * Deleted tags are included, unlike activeTags.
     */
    @Query("SELECT * FROM tags ORDER BY name")
    suspend fun allTags(): List<TagEntity>

    @Query("SELECT * FROM tags WHERE isDeleted = 0 ORDER BY name")
    suspend fun activeTags(): List<TagEntity>

    /**
     * The count is over tag rows, so an id listed twice counts once. Missing or deleted ids add
     * nothing.
     */
    @Query("SELECT COUNT(*) FROM tags WHERE isDeleted = 0 AND id IN (:ids)")
    suspend fun activeTagCount(ids: List<String>): Int

    /**
     * Counts links to deleted tags too, unlike tagIdsForTransaction.
     */
    @Query("SELECT COUNT(*) FROM transaction_tags WHERE transactionId = :transactionId")
    suspend fun transactionTagCount(transactionId: String): Int

    /**
     * Only active tags, ordered by id.
     */
    @Query("SELECT tags.id FROM tags INNER JOIN transaction_tags ON transaction_tags.tagId = tags.id WHERE transaction_tags.transactionId = :transactionId AND tags.isDeleted = 0 ORDER BY tags.id")
    suspend fun tagIdsForTransaction(transactionId: String): List<String>

    /**
     * Ordering by transactionId first keeps each transaction's tags together, sorted by name, for
     * grouping in one pass.
     */
    @Query("SELECT transaction_tags.transactionId AS transactionId, tags.id AS id, tags.name AS name, tags.color AS color FROM tags INNER JOIN transaction_tags ON transaction_tags.tagId = tags.id WHERE transaction_tags.transactionId IN (:transactionIds) AND tags.isDeleted = 0 ORDER BY transaction_tags.transactionId, tags.name")
    suspend fun tagsForTransactions(transactionIds: List<String>): List<TransactionHistoryTagRow>

    @Insert
    suspend fun insertTags(values: List<TagEntity>)

    @Update
    suspend fun updateTags(values: List<TagEntity>)

    /**
     * Only the links go. The tags themselves stay.
     */
    @Query("DELETE FROM transaction_tags WHERE transactionId = :transactionId")
    suspend fun deleteTagsForTransaction(transactionId: String)

    @Query("DELETE FROM accounts WHERE id = :accountId")
    suspend fun deleteAccount(accountId: String)

    @Query("SELECT * FROM budgets ORDER BY createdAtEpochMillis")
    suspend fun allBudgets(): List<BudgetEntity>

    @Query("SELECT * FROM budgets WHERE id = :id LIMIT 1")
    suspend fun budget(id: String): BudgetEntity?

    @Query("SELECT COUNT(*) FROM budgets")
    suspend fun budgetCount(): Int

    /**
     * A row passes when accountIds matches the caller's pattern or simply ends with ']'. The
     * result is a candidate set that budgetUsesAccount narrows. ESCAPE '!' lets the pattern carry
     * literal % or _ when prefixed with '!'.
     */
    @Query(
        """
        SELECT id, accountIds AS accountIdsJson FROM budgets
        WHERE (accountIds LIKE :encodedId ESCAPE '!' OR accountIds LIKE '%]' ESCAPE '!') AND id > :afterId ORDER BY id LIMIT 1
        """,
    )
    /**
     * afterId is exclusive, and only the lowest matching id is returned. Null means no candidate
     * remains past the cursor.
     */
    suspend fun nextBudgetAccountCandidate(
        afterId: String,
        encodedId: String,
    ): BudgetAccountScopeRow?

    // The LIKE filter only narrows the candidates; each one's decoded id list decides.
    suspend fun budgetUsesAccount(accountId: String): Boolean {
        // The pattern is computed once and reused for every probe.
        val encodedId = BudgetScopeIds.token(accountId)
        var afterId = ""
        // The loop ends because each probe asks for an id greater than afterId, and afterId then
        // moves to the returned id. For example, with candidates b1 and b2, if b1's list lacks the
        // account, the cursor moves to b1 and b2 is checked next.
        while (true) {
            // Running out of candidates means no budget lists the account.
            val candidate = nextBudgetAccountCandidate(afterId, encodedId) ?: return false
            // An exact match on the decoded list decides, so LIKE hits that only partly match are
            // rejected.
            if (BudgetScopeIds.decode(candidate.accountIdsJson).contains(accountId)) {
                return true
            }
            afterId = candidate.id
        }
    }

    @Insert
    suspend fun insertBudgets(values: List<BudgetEntity>)

    @Update
    suspend fun updateBudgets(values: List<BudgetEntity>)

    @Query("DELETE FROM budgets WHERE id = :id")
    suspend fun deleteBudget(id: String)

    /**
     * Only the exact text '[]' is skipped. Rows with a NULL value drop out because != with NULL is
     * not true, and soft-deleted transactions are still included.
     */
    @Query("SELECT attachmentPathsJson FROM transactions WHERE attachmentPathsJson != '[]'")
    suspend fun allTransactionAttachmentPathsJson(): List<String>
}
