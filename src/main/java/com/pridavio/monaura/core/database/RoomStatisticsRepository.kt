/*
 * Computes income and expense statistics for a time range from the ledger database: overall
 * totals, one point per local day, and per-category slices, all converted into a single reporting
 * currency. Each public method first gets rows from reportingRows. These are stored daily
 * summaries, unless any summary was written for a different zone, in which case raw transactions
 * are re-bucketed page by page. Amounts are converted with the optional currency repository's
 * rates, and a non-zero amount that cannot be converted aborts with MissingExchangeRateException.
 * Only loadCategoryDetail reads zoneProvider; the other two methods parse the zone string they are
 * given.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.MissingExchangeRateException
import com.pridavio.monaura.core.domain.StatisticsCategoryDetail
import com.pridavio.monaura.core.domain.StatisticsCategorySlice
import com.pridavio.monaura.core.domain.StatisticsDailyPoint
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.StatisticsSnapshot
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * When currencyRepository is null there are no rates, so only rows already in the reporting
 * currency, or zero amounts, can be counted.
 */
class RoomStatisticsRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository? = null,
    private val zoneProvider: () -> ZoneId = { ZoneId.systemDefault() },
) : StatisticsRepository {
    override suspend fun loadSnapshot(
        startInclusive: Instant,
        endExclusive: Instant,
        zoneId: String,
    ): StatisticsSnapshot {
        // An empty or reversed range fails here with IllegalArgumentException before any database
        // access.
        require(startInclusive < endExclusive)
        val zone = ZoneId.of(zoneId)
        val dao = database.ledgerDao()
        val ratesSnapshot = currencyRepository?.load()
        // The reporting currency falls back in order: the rates' base currency, then the first
        // active account's currency, then "CNY".
        val currencyCode = ratesSnapshot?.baseCurrency?.name
            ?: dao.activeAccounts().firstOrNull()?.currencyCode
            ?: "CNY"
        val rows = reportingRows(startInclusive, endExclusive, zone)
        val categories = dao.allCategories().associateBy { category -> category.id }
        var income = BigDecimal.ZERO
        var expense = BigDecimal.ZERO
        val dailyAccumulators = mutableMapOf<LocalDate, DailyAccumulator>()
        val categoryBuckets = mutableMapOf<CategoryKey, BigDecimal>()
        rows.forEach { row ->
            val kind = TransactionKind.entries.firstOrNull { it.storageValue == row.kind } ?: return@forEach
            if (kind != TransactionKind.INCOME && kind != TransactionKind.EXPENSE) {
                return@forEach
            }
            // An amount that does not parse counts as zero, so it can never trigger the
            // missing-rate error below.
            val amount = row.amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO
            // Rates are tried first; if there are none, or they return null, the raw amount is
            // used only when the row is already in the reporting currency.
            val converted = ratesSnapshot?.convert(amount, row.currencyCode, currencyCode)
                ?: amount.takeIf { row.currencyCode == currencyCode }
            if (converted == null) {
                // Without a rate only zero amounts can be skipped safely.
                if (amount.signum() != 0) {
                    throw MissingExchangeRateException(row.currencyCode)
                }
                return@forEach
            }
            // Summary and bucket rows carry the start of their day, so converting back in the same
            // zone gives the local date used as the daily key.
            val day = Instant.ofEpochMilli(row.dayEpochMillis).atZone(zone).toLocalDate()
            val accumulator = dailyAccumulators.getOrPut(day) { DailyAccumulator() }
            when (kind) {
                TransactionKind.INCOME -> {
                    income = income.add(converted)
                    accumulator.income = accumulator.income.add(converted)
                }
                TransactionKind.EXPENSE -> {
                    expense = expense.add(converted)
                    accumulator.expense = accumulator.expense.add(converted)
                }
                else -> return@forEach
            }
            // A subcategory rolls up to its parent; a row whose category is unknown or has no
            // parent keeps its own id, which may be null. Only one level is climbed.
            val rootCategoryId = categories[row.categoryId]?.parentCategoryId ?: row.categoryId
            // The key includes the kind, so one category with both income and expense yields two
            // separate slices.
            val key = CategoryKey(rootCategoryId, kind)
            categoryBuckets[key] = (categoryBuckets[key] ?: BigDecimal.ZERO).add(converted)
        }
        // Points run from the start's local day up to, but not including, the end's local day, and
        // the first day is always emitted. For example, start at day D 00:00 and end at day D+3
        // 00:00 give D, D+1, D+2.
        val firstDay = startInclusive.atZone(zone).toLocalDate()
        val lastDay = endExclusive.atZone(zone).toLocalDate()
        val dailyPoints = generateSequence(firstDay) { date ->
            date.plusDays(1).takeIf { it < lastDay }
        }.map { date ->
            val accumulator = dailyAccumulators[date]
            StatisticsDailyPoint(
                date = date,
                income = accumulator?.income ?: BigDecimal.ZERO,
                expense = accumulator?.expense ?: BigDecimal.ZERO,
            )
        }.toList()
        // A slice for an unknown or null category gets an empty name and null styling fields.
        val slices = categoryBuckets.map { (key, value) ->
            val category = key.categoryId?.let { categories[it] }
            StatisticsCategorySlice(
                categoryId = key.categoryId,
                name = category?.displayName().orEmpty(),
                systemIdentifier = category?.systemIdentifier,
                icon = category?.icon,
                color = category?.color,
                kind = key.kind,
                amount = value,
                customIconPath = category?.customIconPath,
            )
        }.sortedWith(
            compareBy<StatisticsCategorySlice> { it.kind.storageValue }
                .thenByDescending { it.amount },
        )

        return StatisticsSnapshot(
            startInclusive = startInclusive,
            endExclusive = endExclusive,
            currencyCode = currencyCode,
            income = income,
            expense = expense,
            dailyPoints = dailyPoints,
            categorySlices = slices,
            unsupportedCurrencyRecordCount = 0,
        )
    }

    // Sums only expense rows, converted into the caller's currency rather than one derived here.
    override suspend fun loadPreviousExpense(
        startInclusive: Instant,
        endExclusive: Instant,
        zoneId: String,
        currencyCode: String,
    ): BigDecimal {
        require(startInclusive < endExclusive)
        val ratesSnapshot = currencyRepository?.load()
        return reportingRows(startInclusive, endExclusive, ZoneId.of(zoneId))
            .asSequence()
            .filter { row -> row.kind == TransactionKind.EXPENSE.storageValue }
            .fold(BigDecimal.ZERO) { total, row ->
                val amount = BigDecimal(row.amountDecimal)
                // Without a usable rate, the raw amount is accepted only if the currency already
                // matches or the amount is zero; otherwise the exception is thrown.
                val converted = ratesSnapshot?.convert(amount, row.currencyCode, currencyCode)
                    ?: amount.takeIf { row.currencyCode == currencyCode || amount.signum() == 0 }
                    ?: throw MissingExchangeRateException(row.currencyCode)
                total.add(converted)
            }
    }

    // Breaks one category's total down across itself and its direct children, and returns null
    // when no category has the given id.
    override suspend fun loadCategoryDetail(
        categoryId: String?,
        kind: TransactionKind,
        startInclusive: Instant,
        endExclusive: Instant,
    ): StatisticsCategoryDetail? {
        require(startInclusive < endExclusive)
        // Only income and expense have breakdowns; any other kind fails with
        // IllegalArgumentException.
        require(kind == TransactionKind.EXPENSE || kind == TransactionKind.INCOME)
        val dao = database.ledgerDao()
        val allCategories = dao.allCategories()
        val root = allCategories.firstOrNull { it.id == categoryId } ?: return null
        // The map holds the chosen category and categories whose parent is it; deeper descendants
        // are not included.
        val relatedCategoryIds = allCategories
            .filter { category -> category.id == categoryId || category.parentCategoryId == categoryId }
            .associateBy { category -> category.id }
        val ratesSnapshot = currencyRepository?.load()
        val currencyCode = ratesSnapshot?.baseCurrency?.name
            ?: dao.activeAccounts().firstOrNull()?.currencyCode
            ?: "CNY"
        val totals = mutableMapOf<String, BigDecimal>()
        // Days are bucketed in zoneProvider's zone, because this method takes no zone argument.
        reportingRows(startInclusive, endExclusive, zoneProvider())
            .asSequence()
            .filter { row -> row.kind == kind.storageValue && row.categoryId in relatedCategoryIds }
            .forEach { row ->
                val amount = row.amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO
                val converted = ratesSnapshot?.convert(amount, row.currencyCode, currencyCode)
                    ?: amount.takeIf { row.currencyCode == currencyCode }
                if (converted == null) {
                    if (amount.signum() != 0) {
                        throw MissingExchangeRateException(row.currencyCode)
                    }
                    return@forEach
                }
                // Filtering on membership in the map already excludes null ids, so this guard only
                // narrows the type.
                val transactionCategoryId = row.categoryId ?: return@forEach
                totals[transactionCategoryId] = (totals[transactionCategoryId] ?: BigDecimal.ZERO).add(converted)
            }
        val slices = totals
            .mapNotNull { (id, amount) ->
                val category = relatedCategoryIds[id] ?: return@mapNotNull null
                // Categories whose converted total is zero or negative are left out of the
                // breakdown.
                if (amount.signum() <= 0) {
                    return@mapNotNull null
                }
                StatisticsCategorySlice(
                    categoryId = id,
                    name = category.displayName(),
                    systemIdentifier = category.systemIdentifier,
                    icon = category.icon,
                    color = category.color,
                    kind = kind,
                    amount = amount,
                    customIconPath = category.customIconPath,
                )
            }
            .sortedByDescending(StatisticsCategorySlice::amount)
        return StatisticsCategoryDetail(
            categoryId = root.id,
            name = root.displayName(),
            systemIdentifier = root.systemIdentifier,
            icon = root.icon,
            color = root.color,
            kind = kind,
            startInclusive = startInclusive,
            endExclusive = endExclusive,
            currencyCode = currencyCode,
            breakdown = slices,
            unsupportedCurrencyRecordCount = 0,
            customIconPath = root.customIconPath,
        )
    }

    /**
     * Uses the stored daily summaries unless some were written for a different zone;
     * otherwise source transactions are folded in bounded time-order pages and
     * bucketed by the given zone's local day.
     */
    private suspend fun reportingRows(
        startInclusive: Instant,
        endExclusive: Instant,
        zone: ZoneId,
    ): List<ReportingRow> {
        val dao = database.ledgerDao()
        // The stored summaries are used only if none of them was written for a zone other than the
        // requested one.
        if (!dao.hasSummaryInDifferentZone(zone.id)) {
            // The DAO bound is inclusive, so one millisecond is subtracted to keep transactions at
            // exactly endExclusive out.
            return dao.dailySummariesInRange(startInclusive.toEpochMilli(), endExclusive.toEpochMilli() - 1)
                .map { summary ->
                    ReportingRow(
                        dayEpochMillis = summary.dayEpochMillis,
                        categoryId = summary.categoryId,
                        currencyCode = summary.currencyCode,
                        kind = summary.kind,
                        amountDecimal = summary.amountDecimal,
                    )
                }
        }

        // Raw transactions are summed per local day, category, currency and kind, which matches
        // the grain of a stored summary row.
        data class Key(
            val day: Long,
            val category: String?,
            val currency: String,
            val kind: String,
        )

        val buckets = mutableMapOf<Key, BigDecimal>()
        // Keyset paging on the pair (timestamp, id) starts at the range start with an empty id as
        // the lowest cursor.
        var lastTimestamp = startInclusive.toEpochMilli()
        var lastId = ""
        while (true) {
            val page = dao.reportingTransactions(
                start = startInclusive.toEpochMilli(),
                end = endExclusive.toEpochMilli() - 1,
                afterTime = lastTimestamp,
                afterId = lastId,
                limit = REPORTING_PAGE_SIZE,
            )
            page.forEach { transaction ->
                if (transaction.statusCode != "normal" || transaction.isExcludedFromStatistics) return@forEach
                val byte = Instant.ofEpochMilli(transaction.timestampEpochMillis).atZone(zone)
                // The day is stored as the instant of local midnight in this zone, so the callers'
                // conversion back to a date gives the same day.
                val day = byte.toLocalDate().atStartOfDay(zone).toInstant()
                val key = Key(
                    day = day.toEpochMilli(),
                    category = transaction.categoryId,
                    currency = transaction.currencyCode,
                    kind = transaction.kind,
                )
                // BigDecimal addition keeps the amounts exact, and an unparseable amount throws
                // here.
                buckets[key] = (buckets[key] ?: BigDecimal.ZERO)
                    .add(BigDecimal(transaction.amountDecimal))
            }
            // An empty page ends paging, which happens when the previous page was exactly full.
            // With 512 matches, the third request returns nothing.
            val next = page.lastOrNull() ?: break
            lastTimestamp = next.timestampEpochMillis
            lastId = next.id
            // A short page means nothing remains. For example, 600 transactions arrive as pages of
            // 256, 256 and 88, and the third page ends the loop.
            if (page.size != REPORTING_PAGE_SIZE) {
                break
            }
        }
        // Bucket sums are written back as plain strings so that they have the same shape as
        // summary rows.
        return buckets.map { (bucket, amount) ->
            ReportingRow(
                dayEpochMillis = bucket.day,
                categoryId = bucket.category,
                currencyCode = bucket.currency,
                kind = bucket.kind,
                amountDecimal = amount.toPlainString(),
            )
        }
    }

    // The grouping key for slices in loadSnapshot, where categoryId is the rolled-up root id.
    private data class CategoryKey(
        val categoryId: String?,
        val kind: TransactionKind,
    )

    // A common row shape for both summaries and re-bucketed transactions. The amount stays a
    // string until a caller parses it.
    private data class ReportingRow(
        val dayEpochMillis: Long,
        val categoryId: String?,
        val currencyCode: String,
        val kind: String,
        val amountDecimal: String,
    )

    // Holds the running income and expense for one local date, and is created the first time that
    // date is seen.
    private class DailyAccumulator(
        var income: BigDecimal = BigDecimal.ZERO,
        var expense: BigDecimal = BigDecimal.ZERO,
    )

    private companion object {
        /**
         * The page size bounds how many transactions are held in memory for each DAO call.
         */
        const val REPORTING_PAGE_SIZE = 256
    }
}
