/*
 * Reads and writes budgets in the Room ledger database and turns each stored budget into a view
 * model with its spending for the current period. Spending comes from a SQL query that
 * expenseQuery assembles from the budget's scope. The amounts are converted into the budget
 * currency with one currency snapshot and then summed and bucketed by trend. Each write runs
 * inside database.withTransaction, where it validates the draft and checks plan access before
 * touching rows. A replaced or removed cover image path is handed to discardCover only after the
 * transaction returns, so a rolled-back write never discards a file that is still referenced.
 */
package com.pridavio.monaura.core.database

import androidx.room.withTransaction
import androidx.sqlite.db.SimpleSQLiteQuery
import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.BudgetManagementSnapshot
import com.pridavio.monaura.core.domain.BudgetOptions
import com.pridavio.monaura.core.domain.BudgetPeriod
import com.pridavio.monaura.core.domain.BudgetRepository
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.BudgetTrendBucket
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.ManagedBudget
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import com.pridavio.monaura.core.domain.TransactionHistoryCursor
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryPage
import com.pridavio.monaura.core.domain.TransactionPageDirection
import com.pridavio.monaura.core.domain.currentRange
import com.pridavio.monaura.core.model.BudgetNamePolicy
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * The clock supplies every timestamp and every "current period" calculation. monthStartDay is
 * invoked each time a period range is computed, so changes to it apply on the next load.
 */
class RoomBudgetRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository,
    private val clock: Clock = Clock.systemUTC(),
    private val proAccess: ProAccess = ProAccess { true },
    private val discardCover: (String) -> Unit = {},
    private val monthStartDay: () -> Int = { 1 },
) : BudgetRepository {
    // Shares this repository's database and currency source. It serves the paged transaction lists
    // and the short recent-transactions list.
    private val historyRepository = RoomTransactionHistoryRepository(database, currencyRepository)

    // Passes includeRecent = false so the list view skips the per-budget history page query. Each
    // budget still runs its own expense query and its own account, category and currency loads.
    override suspend fun loadManagement(): BudgetManagementSnapshot {
        val dao = database.ledgerDao()
        return BudgetManagementSnapshot(
            budgets = dao.allBudgets().map { it.toManaged(includeRecent = false) },
            options = loadOptions(),
        )
    }

    // Returns null when no budget has this id. The detail view also gets up to five recent
    // transactions.
    override suspend fun loadBudget(id: String): ManagedBudget? = database.ledgerDao().budget(id)
        ?.toManaged(includeRecent = true)

    // Builds a chart from the period start up to the end of the day that contains `at` in the
    // budget's zone, capped at the period end. Returns an empty list for an unknown id, or when
    // that day ends at or before the period start.
    override suspend fun loadWidgetChart(id: String, at: Instant): List<BudgetTrendBucket> {
        val dao = database.ledgerDao()
        val budget = dao.budget(id) ?: return emptyList()
        val (rangeStart, rangeEnd) = budget.periodRange()
        val bucketZone = ZoneId.of(budget.timeZoneIdentifier)
        // Despite its name, this value is midnight at the start of the day after `at`. For `at` =
        // the 10th at 15:00 it is the 11th at 00:00, so the whole of the 10th is charted.
        val todayStart = at.atZone(bucketZone).toLocalDate().plusDays(1)
            .atStartOfDay(bucketZone)
            .toInstant()
        val end = minOf(rangeEnd, todayStart)
        if (end <= rangeStart) return emptyList()
        val snapshot = currencyRepository.load()
        val expenses = dao.budgetExpenseRows(
            budget.expenseQuery(
                rangeStart,
                end,
                budget.accountIds,
                budget.categoryIds,
            ),
        ).map {
            // The stored amount is parsed strictly here, so an unparsable amount throws. A missing
            // exchange rate raises IllegalArgumentException instead of silently dropping the row.
            it to requireNotNull(snapshot.convert(BigDecimal(it.amountDecimal), it.currencyCode, budget.currencyCode)) {
                "Missing exchange rate"
            }
        }
        // includeToday = true extends the last bucket over the partial day and clips every bucket
        // to [rangeStart, end].
        return expenses.trend(
            start = rangeStart,
            end = end,
            zone = bucketZone,
            includeToday = true,
        )
    }

    override suspend fun loadTransactions(
        id: String,
        direction: TransactionPageDirection,
        anchor: TransactionHistoryCursor?,
        limit: Int,
    ): TransactionHistoryPage {
        // An unknown id throws. The filter carries no explicit dates, so transactionFilter falls
        // back to the budget's current period range.
        val entity = database.ledgerDao().budget(id)
            ?: throw IllegalArgumentException("Budget not found")
        return historyRepository.loadPage(
            entity.transactionFilter(accounts = entity.accountIds, categories = entity.categoryIds),
            direction,
            anchor,
            limit,
        )
    }

    // The id and timestamps are fixed before the transaction. customRange runs first, so a missing
    // or reversed custom date throws before any database work.
    override suspend fun create(draft: BudgetDraft): String {
        val now = clock.instant()
        val id = UUID.randomUUID().toString()
        val customRange = draft.customRange()
        database.withTransaction {
            validate(draft)
            requireBudgetAccess(
                current = null,
                categories = draft.categoryIds.isNotEmpty(),
                status = draft.status,
                customEndMillis = customRange?.second,
            )
            val dao = database.ledgerDao()
            // Using the current count as sortOrder places the new budget last, because reorder
            // keeps orders as 0..n-1.
            val nextOrder = dao.budgetCount()
            dao.insertBudgets(
                listOf(
                    draft.toEntity(
                        id,
                        now.toEpochMilli(),
                        now.toEpochMilli(),
                        nextOrder,
                        customRange?.first,
                        customRange?.second,
                    ),
                ),
            )
        }
        return id
    }

    // Keeps the stored creation time and sort order. A null draft color keeps the existing color.
    // A null coverChange keeps the current cover, while a non-null one sets its path, which may
    // itself be null.
    override suspend fun update(id: String, draft: BudgetDraft) {
        val customRange = draft.customRange()
        val coverChange = draft.coverChange
        // Validation, the access check and the write share one transaction, so the slot count and
        // the account and category checks see the same state the update is applied to.
        val oldCover = database.withTransaction {
            validate(draft, id)
            val dao = database.ledgerDao()
            val current = dao.budget(id) ?: throw IllegalArgumentException("Budget not found")
            requireBudgetAccess(
                current = current,
                categories = draft.categoryIds.isNotEmpty(),
                status = draft.status,
                customEndMillis = customRange?.second,
            )
            dao.updateBudgets(
                listOf(
                    draft.toEntity(
                        id,
                        current.createdAtEpochMillis,
                        clock.instant().toEpochMilli(),
                        current.sortOrder,
                        customRange?.first,
                        customRange?.second,
                        color = draft.color ?: current.color,
                        coverPath = if (coverChange == null) current.cardCoverImagePath else coverChange.path,
                    ),
                ),
            )
            // Yields the old path only when the cover actually changes. For example, old "a.jpg"
            // with coverChange path "b.jpg" gives "a.jpg", while the same path or no coverChange
            // gives null.
            current.cardCoverImagePath.takeIf {
                coverChange != null && it != coverChange.path
            }
        }
        // Discard failures are swallowed, so a leftover file never fails an update that has
        // already been saved.
        oldCover?.let { runCatching { discardCover(it) } }
    }

    // Changes only the cover and updatedAt, with no validation or access check. Setting the same
    // path returns null early, so nothing is written or discarded.
    override suspend fun setCover(id: String, path: String?) {
        val oldCover = database.withTransaction {
            val dao = database.ledgerDao()
            val current = dao.budget(id) ?: throw IllegalArgumentException("Budget not found")
            if (current.cardCoverImagePath == path) return@withTransaction null
            dao.updateBudgets(listOf(current.copy(cardCoverImagePath = path, updatedAtEpochMillis = clock.millis())))
            current.cardCoverImagePath
        }
        oldCover?.let { runCatching { discardCover(it) } }
    }

    // Re-runs the access check with the budget's own categories and custom end date, because
    // switching to ACTIVE can take a limited budget slot.
    override suspend fun setStatus(id: String, status: BudgetStatus) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val current = dao.budget(id) ?: throw IllegalArgumentException("Budget not found")
            requireBudgetAccess(
                current = current,
                categories = current.categoryIds.isNotEmpty(),
                status = status,
                customEndMillis = current.customEndDateEpochMillis,
            )
            dao.updateBudgets(listOf(current.copy(status = status.storageValue, updatedAtEpochMillis = clock.instant().toEpochMilli())))
        }
    }

    // The row is deleted first, and its cover path is discarded only after the transaction
    // completes.
    override suspend fun delete(id: String) {
        val oldCover = database.withTransaction {
            val dao = database.ledgerDao()
            val current = dao.budget(id) ?: throw IllegalArgumentException("Budget not found")
            dao.deleteBudget(id)
            current.cardCoverImagePath
        }
        oldCover?.let { runCatching { discardCover(it) } }
    }

    // The list must be an exact permutation of all budget ids. For example, [a, a, b] against {a,
    // b, c} has the right size but fails the set comparison. Each budget's sortOrder becomes its
    // index in the list.
    override suspend fun reorder(orderedIds: List<String>) {
        database.withTransaction {
            val dao = database.ledgerDao()
            val current = dao.allBudgets()
            require(orderedIds.size == current.size && orderedIds.toSet() == current.map { it.id }.toSet()) {
                "Budget order is incomplete"
            }
            val byId = current.associateBy { it.id }
            val now = clock.instant().toEpochMilli()
            dao.updateBudgets(orderedIds.mapIndexed { index, id -> byId.getValue(id).copy(sortOrder = index, updatedAtEpochMillis = now) })
        }
    }

    // Pro users skip every check. Otherwise this derives whether the target state takes a
    // total-budget slot, whether the stored budget already holds one, whether this is a
    // reactivation, and how many other budgets hold slots. The decision itself is left to
    // proAccess.requireBudget.
    private suspend fun requireBudgetAccess(
        current: BudgetEntity?,
        categories: Boolean,
        status: BudgetStatus,
        customEndMillis: Long?,
    ) {
        // Applies the same slot rule to a stored row, reading ACTIVE from its storage value and
        // its custom end from epoch millis.
        fun occupiesSlot(budget: BudgetEntity, now: Instant): Boolean = ProAccess.occupiesTotalBudgetSlot(
            budget.categoryIds.isNotEmpty(),
            budget.status == BudgetStatus.ACTIVE.storageValue,
            budget.customEndDateEpochMillis?.let(Instant::ofEpochMilli),
            now,
        )

        if (proAccess.isPro) return
        val now = clock.instant()
        val customEnd = customEndMillis?.let(Instant::ofEpochMilli)
        val currentEnd = current?.customEndDateEpochMillis?.let(Instant::ofEpochMilli)
        val occupiesTotalSlot = ProAccess.occupiesTotalBudgetSlot(categories, status == BudgetStatus.ACTIVE, customEnd, now)
        // Activating a paused budget, or an ended custom budget whose new end lies in the future
        val reactivating = current != null && status == BudgetStatus.ACTIVE && (
            current.status == BudgetStatus.PAUSED.storageValue ||
                currentEnd != null && !currentEnd.isAfter(now) && (customEnd == null || customEnd.isAfter(now))
            )
        val currentOccupiesSlot = current != null && occupiesSlot(current, now)
        // The count is only needed when the target takes a slot the budget does not already hold.
        // For example, activating a paused total budget while two other active total budgets exist
        // passes 2, and the budget being edited is excluded from the count.
        val occupiedSlots = if (!occupiesTotalSlot || currentOccupiesSlot) {
            0
        } else {
            database.ledgerDao().allBudgets().count { it.id != current?.id && occupiesSlot(it, now) }
        }
        proAccess.requireBudget(
            categories,
            occupiesTotalSlot,
            current?.categoryIds?.isNotEmpty() == true,
            currentOccupiesSlot,
            reactivating,
            occupiedSlots,
        )
    }

    // Account options include archived accounts so the UI can mark them. Category options are
    // limited to expense categories. The default currency is the snapshot's base currency.
    private suspend fun loadOptions(): BudgetOptions {
        val dao = database.ledgerDao()
        val accounts = dao.allAccounts().map {
            TransactionAccountOption(
                it.id,
                it.displayName(),
                CurrencyCode.valueOf(it.currencyCode),
                Money.parse(it.cachedBalanceDecimal),
                it.icon,
                it.color,
                it.lastFourDigits,
                it.type,
                it.cardCoverImagePath,
                it.isArchived,
                it.customIconPath,
            )
        }
        val categoryEntities = dao.allCategories().associateBy { it.id }
        val categories = categoryEntities.values
            .filter { it.transactionType == TransactionKind.EXPENSE.storageValue }
            .map {
                // Archived or deleted state is inherited from the direct parent only, one level
                // up.
                val parent = categoryEntities[it.parentCategoryId]
                TransactionCategoryOption(
                    id = it.id,
                    name = it.displayName(),
                    icon = it.icon,
                    systemIdentifier = it.systemIdentifier,
                    color = it.color,
                    parentId = it.parentCategoryId,
                    customIconPath = it.customIconPath,
                    isArchived = it.isArchived || parent?.isArchived == true,
                    isDeleted = it.isDeleted || parent?.isDeleted == true,
                )
            }
        val snapshot = currencyRepository.load()
        return BudgetOptions(
            accounts = accounts,
            categories = categories,
            currencyCodes = CurrencyCode.entries.map { it.name },
            defaultCurrencyCode = snapshot.baseCurrency.name,
            accountingMonthStartDay = monthStartDay(),
        )
    }

    // Falls back to the system zone when the zone id is invalid, and to MONTHLY when the period
    // value is unknown. Unparsable stored amounts count as zero here, whereas missing exchange
    // rates throw.
    private suspend fun BudgetEntity.toManaged(includeRecent: Boolean): ManagedBudget {
        val dao = database.ledgerDao()
        val selectedAccounts = accountIds
        val selectedCategories = categoryIds
        val zone = runCatching { ZoneId.of(timeZoneIdentifier) }.getOrDefault(ZoneId.systemDefault())
        val period = BudgetPeriod.entries.find { it.storageValue == period } ?: BudgetPeriod.MONTHLY
        val range = period.currentRange(
            now = clock.instant(),
            zoneId = zone,
            customStartInclusive = customStartDateEpochMillis?.let(Instant::ofEpochMilli),
            customEndExclusive = customEndDateEpochMillis?.let(Instant::ofEpochMilli),
            monthStartDay = monthStartDay(),
        )
        val query = expenseQuery(
            range.startInclusive,
            range.endExclusive,
            selectedAccounts,
            selectedCategories,
        )
        val expenses = dao.budgetExpenseRows(query)
        val snapshot = currencyRepository.load()
        // The rows are converted once and reused for both the spent total and the trend, so the
        // two always agree.
        val converted = expenses.map {
            val amount = requireNotNull(
                snapshot.convert(
                    it.amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO,
                    it.currencyCode,
                    currencyCode,
                ),
            ) { "Missing exchange rate for ${it.currencyCode}" }
            it to amount
        }
        val expenseFilter = transactionFilter(range.startInclusive, range.endExclusive, selectedAccounts, selectedCategories)
        val recent = if (includeRecent) {
            // Uses the same range and scope as the spending query, taking the first page of at
            // most five items.
            historyRepository.loadPage(expenseFilter, limit = 5).items
        } else {
            emptyList()
        }
        // Ids whose account or category row no longer exists are dropped from the name lists by
        // mapNotNull, so names can be shorter than ids.
        val accountNames = dao.allAccounts().associateBy { it.id }
        val categoryNames = dao.allCategories().associateBy { it.id }
        return ManagedBudget(
            id = id,
            name = name,
            amount = amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO,
            currencyCode = currencyCode,
            accountScope = accountScope,
            categoryScope = categoryScope,
            includeDescendants = includeDescendants,
            timeZoneIdentifier = timeZoneIdentifier,
            period = period,
            status = BudgetStatus.entries.find { it.storageValue == status } ?: BudgetStatus.ACTIVE,
            alertThreshold = alertThreshold,
            isAlertEnabled = isAlertEnabled,
            sortOrder = sortOrder,
            notes = notes,
            customStartInclusive = customStartDateEpochMillis?.let(Instant::ofEpochMilli),
            customEndExclusive = customEndDateEpochMillis?.let(Instant::ofEpochMilli),
            updatedAt = updatedAtEpochMillis?.let(Instant::ofEpochMilli),
            accountIds = selectedAccounts,
            accountNames = selectedAccounts.mapNotNull { accountNames[it]?.displayName() },
            categoryIds = selectedCategories,
            categoryNames = selectedCategories.mapNotNull { categoryNames[it]?.displayName() },
            range = range,
            spent = converted.fold(BigDecimal.ZERO) { total, item -> total.add(item.second) },
            trend = converted.trend(range.startInclusive, range.endExclusive, zone, includeToday = false),
            transactionCount = expenses.size,
            recentTransactions = recent,
            color = color,
            cardCoverImagePath = cardCoverImagePath,
        )
    }

    // Splits the range into groups of whole calendar days in `zone` and sums the converted amounts
    // whose timestamps fall in each half-open group. Without includeToday, bucket bounds are plain
    // midnights and a partial final day is left out. With it, that day is added and the bounds are
    // clipped to start and end.
    private fun List<Pair<BudgetExpenseRow, BigDecimal>>.trend(
        start: Instant,
        end: Instant,
        zone: ZoneId,
        includeToday: Boolean,
    ): List<BudgetTrendBucket> {
        val firstDate = start.atZone(zone).toLocalDate()
        val endDate = end.atZone(zone).toLocalDate().let {
            // An end at exactly midnight already closes a whole day. Only an end partway through a
            // day adds that day, so an end on the 10th at 15:00 gives an endDate of the 11th.
            if (includeToday && end.atZone(zone).toLocalTime() != LocalTime.MIDNIGHT) it.plusDays(1) else it
        }
        val days = ChronoUnit.DAYS.between(firstDate, endDate).toInt()
        val stepDays = maxOf(1, days)
        // At most 48 buckets across the range
        val bucketDays = maxOf(1, (stepDays + 47) / 48)
        val points = mutableListOf<BudgetTrendBucket>()
        var bucketStartDate = firstDate
        // The loop does not run when the range covers no whole day, and an empty list is returned.
        while (bucketStartDate < endDate) {
            val bucketEndDate = minOf(bucketStartDate.plusDays(bucketDays.toLong()), endDate)
            val bucketStart = bucketStartDate.atStartOfDay(zone).toInstant().let {
                if (includeToday) maxOf(it, start) else it
            }
            val bucketEnd = bucketEndDate.atStartOfDay(zone).toInstant().let {
                if (includeToday) minOf(it, end) else it
            }
            // Scans every row for each bucket, so the work grows with rows times buckets.
            val total = filter {
                it.first.timestampEpochMillis >= bucketStart.toEpochMilli() &&
                    it.first.timestampEpochMillis < bucketEnd.toEpochMilli()
            }.fold(BigDecimal.ZERO) { sum, item -> sum.add(item.second) }
            points += BudgetTrendBucket(
                startInclusive = bucketStart,
                endExclusive = bucketEnd,
                amount = total,
            )
            bucketStartDate = bucketEndDate
        }
        return points
    }

    // Checks the draft's shape first: color format, name, positive amount, currency, time zone, a
    // threshold between 0 and 100, and a custom range for CUSTOM periods. It then checks that the
    // chosen accounts and categories are selectable.
    private suspend fun validate(draft: BudgetDraft, excludingId: String? = null) {
        val color = draft.color
        require(
            color == null || Regex("#[0-9A-Fa-f]{6}").matches(color),
        )
        require(BudgetNamePolicy.isValid(draft.name)) { "Enter a valid budget name" }
        Money.from(draft.amount).positive(CurrencyCode.valueOf(draft.currencyCode))
        require(draft.currencyCode in CurrencyCode.entries.map { it.name }) { "Unsupported currency" }
        require(runCatching { ZoneId.of(draft.timeZoneIdentifier) }.isSuccess) { "Invalid time zone" }
        require(draft.alertThreshold in 0.0..100.0) { "Invalid warning threshold" }
        if (draft.period == BudgetPeriod.CUSTOM) {
            requireNotNull(draft.customRange())
        }
        val dao = database.ledgerDao()
        // When editing, the budget's existing accounts and categories stay acceptable even if they
        // have since been archived, so saving does not force them to be removed.
        val current = excludingId?.let { dao.budget(it) }
        val selectedAccounts = current?.accountIds.orEmpty()
        val selectedCategories = current?.categoryIds.orEmpty()
        val accountIds = dao.allAccounts().filter {
            !it.isArchived || it.id in selectedAccounts
        }.map { it.id }.toSet()
        val categoryEntities = dao.allCategories().associateBy { it.id }
        val categoryIds = categoryEntities.values.filter {
            it.transactionType == "expense" &&
                (it.isSelectable(categoryEntities[it.parentCategoryId]) || it.id in selectedCategories)
        }.map { it.id }.toSet()
        // An empty list passes the `all` check and means the budget covers all accounts or all
        // expense categories.
        require(draft.accountIds.all(accountIds::contains)) { "Select at least one valid account" }
        require(draft.categoryIds.all(categoryIds::contains)) { "Select at least one valid expense category" }
    }

    // Turns inclusive calendar dates into half-open epoch-millis bounds in the draft's zone. March
    // 1 to March 31 gives [March 1 00:00, April 1 00:00). Returns null for any period other than
    // CUSTOM.
    private fun BudgetDraft.customRange(): Pair<Long, Long>? {
        if (period != BudgetPeriod.CUSTOM) return null
        val start = requireNotNull(customStartDate)
        val endInclusive = requireNotNull(customEndDateInclusive)
        require(!endInclusive.isBefore(start)) { "End date must be on or after start date" }
        val zone = ZoneId.of(timeZoneIdentifier)
        return start.atStartOfDay(zone).toInstant().toEpochMilli() to
            endInclusive.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }

    // Normalizes the stored row: the name is trimmed, the amount is stored in canonical form, and
    // the scope is derived from whether an id list is empty. Ids are sorted, blank notes become
    // null, and a missing color gets a fixed default.
    private fun BudgetDraft.toEntity(
        id: String,
        createdAt: Long?,
        updatedAt: Long,
        sortOrder: Int,
        customStartEpochMillis: Long?,
        customEndEpochMillis: Long?,
        color: String? = this.color,
        coverPath: String? = coverChange?.path,
    ) = BudgetEntity(
        id = id,
        name = name.trim(),
        amountDecimal = Money.from(amount).positive(CurrencyCode.valueOf(currencyCode)).canonical,
        currencyCode = currencyCode,
        accountScope = if (accountIds.isEmpty()) "all" else "selected",
        accountIds = accountIds.sorted(),
        categoryScope = if (categoryIds.isEmpty()) "allExpenses" else "selected",
        categoryIds = categoryIds.sorted(),
        includeDescendants = includeDescendants,
        timeZoneIdentifier = timeZoneIdentifier,
        period = period.storageValue,
        status = status.storageValue,
        alertThreshold = alertThreshold,
        isAlertEnabled = isAlertEnabled,
        createdAtEpochMillis = createdAt,
        updatedAtEpochMillis = updatedAt,
        sortOrder = sortOrder,
        notes = notes?.trim()?.takeIf { it.isNotEmpty() },
        customStartDateEpochMillis = customStartEpochMillis,
        customEndDateEpochMillis = customEndEpochMillis,
        color = color ?: "#B4873D",
        cardCoverImagePath = coverPath,
    )

    // Ids are passed on only when the matching scope is "selected"; otherwise an empty set is
    // sent. Missing start or end dates default to the current period range.
    private fun BudgetEntity.transactionFilter(
        start: Instant? = null,
        end: Instant? = null,
        accounts: List<String>? = null,
        categories: List<String>? = null,
    ) = TransactionHistoryFilter(
        kind = TransactionKind.EXPENSE,
        accountIds = if (accountScope == "selected") accounts.orEmpty().toSet() else emptySet(),
        categoryIds = if (categoryScope == "selected") categories.orEmpty().toSet() else emptySet(),
        includeCategoryDescendants = includeDescendants,
        startInclusive = start ?: periodRange().first,
        endExclusive = end ?: periodRange().second,
    )

    // Resolves the period with the same fallbacks as toManaged, so the list, the chart and the
    // paged transactions agree on the current window.
    private fun BudgetEntity.periodRange(): Pair<Instant, Instant> {
        val period = BudgetPeriod.entries.find { it.storageValue == period } ?: BudgetPeriod.MONTHLY
        val range = period.currentRange(
            now = clock.instant(),
            zoneId = runCatching { ZoneId.of(timeZoneIdentifier) }.getOrDefault(ZoneId.systemDefault()),
            customStartInclusive = customStartDateEpochMillis?.let(Instant::ofEpochMilli),
            customEndExclusive = customEndDateEpochMillis?.let(Instant::ofEpochMilli),
            monthStartDay = monthStartDay(),
        )
        return range.startInclusive to range.endExclusive
    }

    // Builds a parameterized expense query over live, normal, budget-counted transactions in
    // [start, end), sorted by time. With includeDescendants, the categories match directly or
    // through their direct children only.
    private fun BudgetEntity.expenseQuery(
        start: Instant,
        end: Instant,
        accounts: List<String>,
        categories: List<String>,
    ): SimpleSQLiteQuery {
        val clauses = mutableListOf(
            "t.isSoftDeleted = 0",
            "t.kind = 'expense'",
            "t.statusCode = 'normal'",
            "t.isExcludedFromBudget = 0",
            "t.timestampEpochMillis >= ?",
            "t.timestampEpochMillis < ?",
        )
        // Bind values must follow placeholder order: start and end first, then accounts, then
        // categories. Categories are added twice in the descendants branch, so two categories
        // there add four values.
        val values = mutableListOf<Any>(start.toEpochMilli(), end.toEpochMilli())
        if (accountScope == "selected") {
            clauses += "t.accountId IN (${accounts.joinToString(",") { "?" }})"
            values.addAll(accounts)
        }
        if (categoryScope == "selected") {
            if (includeDescendants) {
                val exact = categories.joinToString(",") { "?" }
                clauses += "(t.categoryId IN ($exact) OR t.categoryId IN (SELECT id FROM categories WHERE parentCategoryId IN ($exact)))"
                values.addAll(categories)
                values.addAll(categories)
            } else {
                clauses += "t.categoryId IN (${categories.joinToString(",") { "?" }})"
                values.addAll(categories)
            }
        }
        return SimpleSQLiteQuery(
            "SELECT t.id, t.amountDecimal, t.currencyCode, t.timestampEpochMillis FROM transactions t WHERE " +
                clauses.joinToString(" AND ") + " ORDER BY t.timestampEpochMillis",
            values.toTypedArray(),
        )
    }
}
