package com.pridavio.monaura.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.room.Upsert
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface LedgerDao {
    @Insert
    suspend fun insertAccounts(values: List<AccountEntity>)

    @Update
    suspend fun updateAccounts(values: List<AccountEntity>)

    @Query("SELECT * FROM accounts ORDER BY type, created_at")
    suspend fun allAccounts(): List<AccountEntity>

    /**
     * Soft-deleted accounts are excluded, and the type, created_at order matches allAccounts.
     */
    @Query("SELECT * FROM accounts WHERE deleted = 0 ORDER BY type, created_at")
    suspend fun activeAccounts(): List<AccountEntity>

    @Query("SELECT * FROM accounts WHERE id = :id LIMIT 1")
    suspend fun account(id: String): AccountEntity?

    @Query("SELECT COUNT(*) FROM transaction_tags")
    suspend fun entryCount(): Int

    @Query("SELECT COUNT(*) FROM transactions")
    suspend fun transactionCount(): Int

    @Query("SELECT * FROM transactions WHERE id = :id LIMIT 1")
    suspend fun transaction(id: String): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE transfer_group_id = :groupId ORDER BY type")
    suspend fun transferPair(groupId: String): List<TransactionEntity>

    /**
     * Amounts come back as stored text, oldest first, with id breaking ties.
     */
    @Query("SELECT amount FROM transactions WHERE deleted = 0 AND account_id = :accountId AND created_at >= :fromEpochMillis ORDER BY created_at, id")
    suspend fun activeAccountAmountsSince(accountId: String, fromEpochMillis: Long): List<String>

    /**
     * Only active transactions on non-deleted accounts that are included in the total. The
     * created_at, id order lets callers replay movements in a stable sequence.
     */
    @Query("SELECT a.id AS account_id, t.type AS type, t.amount AS amount, t.created_at AS created_at FROM transactions t INNER JOIN accounts a ON a.id = t.account_id WHERE a.deleted = 0 AND a.include_in_total = 1 AND t.deleted = 0 AND t.created_at >= :fromEpochMillis ORDER BY t.created_at, t.id")
    suspend fun mainTrendMovementsSince(fromEpochMillis: Long): List<AccountTrendMovementRow>

    @Insert
    suspend fun insertTransactions(values: List<TransactionEntity>)

    @Update
    suspend fun updateTransactions(values: List<TransactionEntity>)

    @RawQuery
    suspend fun transactionHistoryRows(query: SupportSQLiteQuery): List<TransactionHistoryRow>

    @RawQuery
    suspend fun transactionHistoryCount(query: SupportSQLiteQuery): Int

    @RawQuery
    suspend fun transactionAmountRows(query: SupportSQLiteQuery): List<TransactionAmountRow>

    @RawQuery
    suspend fun transactionNetAmountRows(query: SupportSQLiteQuery): List<TransactionNetAmountRow>

    /**
     * Keyset page for the newest-first list. AND binds tighter than OR, so this reads created_at <
     * t OR (created_at = t AND id < key). The cursor is the last row of the previous page, and the
     * id tie-break keeps rows that share a timestamp from being skipped or repeated.
     */
    @Query("SELECT * FROM transactions WHERE deleted = 0 AND (created_at < :beforeTimestamp OR created_at = :beforeTimestamp AND id < :beforeSortKey) ORDER BY created_at DESC, id DESC LIMIT :limit")
    suspend fun olderTransactions(
        beforeTimestamp: Long,
        beforeSortKey: String,
        limit: Int = 50,
    ): List<TransactionEntity>

    /**
     * AND binds before OR. This counts the account's own active rows plus active transfer rows
     * that name it as the counterparty.
     */
    @Query("SELECT COUNT(*) FROM transactions WHERE deleted = 0 AND account_id = :accountId OR deleted = 0 AND transfer_direction IS NOT NULL AND transfer_counterparty_account_id = :accountId")
    suspend fun accountTransactionCount(accountId: String): Int

    /**
     * The default end is read at each call, so rows dated after now are left out.
     */
    @Query("SELECT * FROM transactions WHERE deleted = 0 AND created_at <= :endEpochMillis ORDER BY created_at DESC, id DESC LIMIT :limit")
    suspend fun recentTransactions(
        limit: Int = 5,
        endEpochMillis: Long = System.currentTimeMillis(),
    ): List<TransactionEntity>

    /**
     * A null beforeTimestamp returns the newest page, and beforeSortKey is then ignored. Otherwise
     * this pages like olderTransactions.
     */
    @Query("SELECT * FROM transactions WHERE deleted = 0 AND (:beforeTimestamp IS NULL OR created_at < :beforeTimestamp OR created_at = :beforeTimestamp AND id < :beforeSortKey) ORDER BY created_at DESC, id DESC LIMIT :limit")
    suspend fun csvTransactions(
        limit: Int,
        beforeTimestamp: Long? = null,
        beforeSortKey: String = "",
    ): List<TransactionEntity>

    @Query("SELECT COUNT(*) FROM transactions")
    suspend fun csvTransactionCount(): Int

    @Query("SELECT COUNT(*) FROM transactions WHERE deleted = 0 AND account_id = :accountId")
    suspend fun activeTransactionCountForAccount(accountId: String): Int

    @Query("SELECT COUNT(*) FROM transactions WHERE deleted = 0")
    suspend fun activeTransactionCount(): Int

    /**
     * Includes deleted rows, unlike earliestTransactionTimestamp.
     */
    @Query("SELECT MIN(created_at) FROM transactions")
    suspend fun earliestTransactionCreation(): Long?

    @Query("SELECT MIN(created_at) FROM transactions WHERE deleted = 0")
    suspend fun earliestTransactionTimestamp(): Long?

    @Query(
        """
        SELECT * FROM transactions WHERE deleted = 0 AND created_at >= :start AND created_at <= :end AND
            (created_at > :afterTime OR (created_at = :afterTime AND id > :afterId))
        ORDER BY created_at, id LIMIT :limit
        """,
    )
    /**
     * Ascending keyset page, and both start and end are inclusive. For the first page the cursor
     * must sort before every row, for example afterTime below start. Pass the last row's
     * created_at and id to get the next page.
     */
    suspend fun reportingTransactions(
        start: Long,
        end: Long,
        afterTime: Long,
        afterId: String,
        limit: Int,
    ): List<TransactionEntity>

    @Query(
        """
        SELECT t.id AS id, t.account_id AS account_id, t.created_at AS created_at,
            CASE WHEN c.type = 'Income' THEN '+' || t.amount ELSE '-' || t.amount END AS signed_amount
        FROM transactions t
        INNER JOIN categories c ON c.id = t.category_id
        WHERE t.deleted = 0 AND t.account_id = :accountId AND c.deleted = 0 AND
            t.created_at >= :startInclusive AND t.created_at < :endExclusive AND
            (:statisticsOnly = 0 OR c.include_in_statistics = 1) AND
            (t.created_at > :afterTime OR (t.created_at = :afterTime AND t.id > :afterId))
        ORDER BY t.created_at, t.id LIMIT :limit
        """,
    )
    /**
     * The inner join drops rows with no category or a deleted category. Amount is text, so the
     * sign is prepended as a string. Income categories give "+", every other category type gives
     * "-". The window is half-open, and statisticsOnly false keeps categories even when they are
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

    @Query("SELECT COUNT(*) FROM accounts WHERE deleted = 0")
    suspend fun activeAccountCount(): Int

    @RawQuery
    suspend fun budgetExpenseRows(query: SupportSQLiteQuery): List<BudgetExpenseRow>

    @Query("SELECT * FROM categories ORDER BY type, created_at")
    suspend fun allCategories(): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE deleted = 0 AND type = :transactionType ORDER BY created_at")
    suspend fun activeCategories(transactionType: String): List<CategoryEntity>

    @Query("SELECT * FROM categories WHERE id = :id LIMIT 1")
    suspend fun category(id: String): CategoryEntity?

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM transactions
            WHERE deleted = 0 AND (category_id IN (:categoryIds) OR
                from_node_id IN (:categoryIds) OR to_node_id IN (:categoryIds))
        )
        """,
    )
    suspend fun hasActiveTransactionsForCategories(categoryIds: List<String>): Boolean

    /**
     * Unlike hasActiveTransactionsForCategories, this also counts deleted transactions, so it
     * lists every id that any row still points to.
     */
    @Query("SELECT categories.id FROM categories WHERE categories.id IN (:categoryIds) AND EXISTS(SELECT 1 FROM transactions WHERE category_id = categories.id OR from_node_id = categories.id OR to_node_id = categories.id)")
    suspend fun referencedCategoryIds(categoryIds: List<String>): List<String>

    @Insert
    suspend fun insertCategories(values: List<CategoryEntity>)

    @Update
    suspend fun updateCategories(values: List<CategoryEntity>)

    @Query("SELECT * FROM ledger_daily_summaries")
    suspend fun dailySummaries(): List<LedgerDailySummaryEntity>

    @Query("SELECT * FROM ledger_daily_summaries WHERE date_key = :key LIMIT 1")
    suspend fun dailySummary(key: String): LedgerDailySummaryEntity?

    @Query("SELECT * FROM ledger_daily_summaries WHERE day_start_epoch_millis BETWEEN :startEpochMillis AND :endEpochMillis ORDER BY date_key")
    suspend fun dailySummariesInRange(
        startEpochMillis: Long,
        endEpochMillis: Long,
    ): List<LedgerDailySummaryEntity>

    @Query("SELECT COUNT(*) FROM ledger_daily_summaries")
    suspend fun dailySummaryCount(): Int

    /**
     * True if any stored summary was built for a zone other than zoneId.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM ledger_daily_summaries WHERE reporting_time_zone_id != :zoneId)")
    suspend fun hasSummaryInDifferentZone(zoneId: String): Boolean

    /**
     * BETWEEN is inclusive at both ends and tests each day's start instant.
     */
    @Query("SELECT DISTINCT date_key FROM ledger_daily_summaries WHERE day_start_epoch_millis BETWEEN :startEpochMillis AND :endEpochMillis AND net_active_count > 0 ORDER BY date_key")
    suspend fun activeTransactionDaysBetween(startEpochMillis: Long, endEpochMillis: Long): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM ledger_daily_summaries WHERE day_start_epoch_millis BETWEEN :start AND :end AND net_active_count > 0)")
    suspend fun hasRecordedBetween(start: Long, end: Long): Boolean

    /**
     * Includes deleted rows and returns everything after afterId in one list, with no limit.
     */
    @Query("SELECT * FROM transactions WHERE id > :afterId ORDER BY id")
    suspend fun backupTransactions(afterId: String): List<TransactionEntity>

    @Query("SELECT * FROM ledger_daily_summaries WHERE date_key IN (:keys)")
    suspend fun backupSummaries(keys: List<String>): List<LedgerDailySummaryEntity>

    @Query("SELECT COUNT(DISTINCT category_id) FROM transactions WHERE category_id IS NOT NULL AND deleted = 0")
    suspend fun usedCategoryCount(): Int

    @Query("SELECT COUNT(DISTINCT date_key) FROM ledger_daily_summaries WHERE net_active_count > 0")
    suspend fun activeRecordedDayCount(): Int

    @Query("SELECT COUNT(DISTINCT date_key) FROM ledger_daily_summaries WHERE day_start_epoch_millis BETWEEN :startEpochMillis AND :endEpochMillis AND net_active_count > 0")
    suspend fun activeDayCountBetween(startEpochMillis: Long, endEpochMillis: Long): Int

    // Consecutive days share the same (day index - row number) group, so the largest group is the longest streak.
    @Query(
        """
        SELECT COALESCE(MAX(streak), 0) FROM (
            SELECT COUNT(*) AS streak FROM (
                SELECT day_index - ROW_NUMBER() OVER (ORDER BY day_index) AS streak_group FROM (
                    SELECT DISTINCT CAST(julianday(date_key) AS INTEGER) AS day_index
                    FROM ledger_daily_summaries WHERE net_active_count > 0
                )
            ) GROUP BY streak_group
        )
        """,
    )
    /**
     * Example: day indexes 10, 11, 12, 15 get row numbers 1 to 4, giving groups 9, 9, 9, 11, so
     * the result is 3. COALESCE returns 0 when no day has activity.
     */
    suspend fun longestActiveDayStreak(): Int

    /**
     * Rows with an existing primary key are replaced, and new keys are inserted.
     */
    @Upsert
    suspend fun upsertDailySummaries(values: List<LedgerDailySummaryEntity>)

    @Query("DELETE FROM ledger_daily_summaries WHERE date_key = :key")
    suspend fun deleteDailySummary(key: String)

    @Insert
    suspend fun insertTransactionTags(values: List<TransactionTagCrossRef>)

    @Query("SELECT * FROM tags ORDER BY name")
    suspend fun allTags(): List<TagEntity>

    @Query("SELECT * FROM tags WHERE deleted = 0 ORDER BY name")
    suspend fun activeTags(): List<TagEntity>

    @Query("SELECT COUNT(*) FROM tags WHERE deleted = 0 AND id IN (:ids)")
    suspend fun activeTagCount(ids: List<String>): Int

    @Query("SELECT COUNT(*) FROM transaction_tags WHERE transaction_id = :transactionId")
    suspend fun transactionTagCount(transactionId: String): Int

    /**
     * Only active tags whose usage is Transfer, ordered by id.
     */
    @Query("SELECT tags.id FROM tags INNER JOIN transaction_tags ON transaction_tags.tag_id = tags.id WHERE transaction_tags.transaction_id = :transactionId AND tags.deleted = 0 AND tags.usage = 'Transfer' ORDER BY tags.id")
    suspend fun tagIdsForTransaction(transactionId: String): List<String>

    @Query("SELECT transaction_tags.transaction_id, tags.id, tags.name FROM tags INNER JOIN transaction_tags ON transaction_tags.tag_id = tags.id WHERE transaction_tags.transaction_id IN (:transactionIds) AND tags.deleted = 0 ORDER BY transaction_tags.transaction_id, tags.name")
    suspend fun tagsForTransactions(transactionIds: List<String>): List<TransactionHistoryTagRow>

    @Insert
    suspend fun insertTags(values: List<TagEntity>)

    @Update
    suspend fun updateTags(values: List<TagEntity>)

    @Query("DELETE FROM transaction_tags WHERE transaction_id = :transactionId")
    suspend fun deleteTagsForTransaction(transactionId: String)

    /**
     * Removes the row itself, not just a deleted flag.
     */
    @Query("DELETE FROM accounts WHERE id = :accountId")
    suspend fun deleteAccount(accountId: String)

    @Query("SELECT * FROM budgets ORDER BY created_at")
    suspend fun allBudgets(): List<BudgetEntity>

    @Query("SELECT * FROM budgets WHERE id = :id LIMIT 1")
    suspend fun budget(id: String): BudgetEntity?

    @Query("SELECT COUNT(*) FROM budgets WHERE deleted = 0")
    suspend fun budgetCount(): Int

    @Query(
        """
        SELECT id, account_ids_json AS accountIdsJson FROM budgets
        WHERE deleted = 0 AND (account_ids_json LIKE :encodedId ESCAPE '!' OR account_ids_json LIKE '%]' ESCAPE '!') AND id > :afterId ORDER BY id LIMIT 1
        """,
    )
    /**
     * Returns the next budget after afterId in id order, or null when none are left. A match here
     * is only a candidate.
     */
    suspend fun nextBudgetAccountCandidate(
        afterId: String,
        encodedId: String,
    ): BudgetAccountScopeRow?

    // The LIKE filter only narrows the candidates; each one's decoded id list decides.
    suspend fun budgetUsesAccount(accountId: String): Boolean {
        val encodedId = BudgetScopeIds.token(accountId)
        var afterId = ""
        while (true) {
            val candidate = nextBudgetAccountCandidate(afterId, encodedId) ?: return false
            if (BudgetScopeIds.decode(candidate.accountIdsJson).contains(accountId)) {
                return true
            }
            // Moving past the candidate checks each budget once. Ids rise strictly, so the loop
            // ends when the query returns null.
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
     * Skips rows whose stored list is exactly the empty JSON array.
     */
    @Query("SELECT attachment_paths_json FROM transactions WHERE attachment_paths_json != '[]'")
    suspend fun allTransactionAttachmentPathsJson(): List<String>
}
