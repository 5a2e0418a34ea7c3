/*
 * Builds the home-screen snapshot from the Room ledger: visible accounts, asset, debt and net
 * totals in one reporting currency, a twelve-point weekly asset trend, recording-activity stats
 * and optional budget cards. loadSnapshot reads the account entities once and hands them, with the
 * chosen reporting currency, to accountBalanceOverview and calculateAssetTrend, which both convert
 * amounts through convertReportingBalance. A total that needs a missing rate comes back null and
 * is shown as zero with its availability flag false, while the trend collapses to an empty list
 * instead.
 */
package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.AccountManagementOverview
import com.pridavio.monaura.core.domain.BudgetRepository
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.domain.HomeBudgetSummary
import com.pridavio.monaura.core.domain.MainAccount
import com.pridavio.monaura.core.domain.MainAssetTrendPoint
import com.pridavio.monaura.core.domain.MainRepository
import com.pridavio.monaura.core.domain.MainSnapshot
import com.pridavio.monaura.core.domain.profileRecordingWindowStart
import java.math.BigDecimal
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Without a currency repository, amounts in a currency other than the reporting one cannot be
 * converted. Without a budget repository, no budgets are shown. All date windows use the injected
 * clock and its zone.
 */
class RoomMainRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository? = null,
    private val budgetRepository: BudgetRepository? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
) : MainRepository {
    override suspend fun loadSnapshot(): MainSnapshot = withContext(Dispatchers.Default) {
        val dao = database.ledgerDao()
        val entityAccounts = dao.allAccounts()
        // A cached balance that does not parse is shown as zero.
        val accounts = entityAccounts.map { account ->
            MainAccount(
                id = account.id,
                name = account.displayName(),
                type = account.type,
                icon = account.icon,
                color = account.color,
                balance = account.cachedBalanceDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO,
                currencyCode = account.currencyCode,
                lastFourDigits = account.lastFourDigits,
                cardCoverImagePath = account.cardCoverImagePath,
                customIconPath = account.customIconPath,
            )
        }
        val entityAccountById = entityAccounts.associateBy { it.id }
        // Archived accounts are hidden from the list but still feed the totals and the trend,
        // which receive entityAccounts.
        val activeAccounts = accounts.filterNot { entityAccountById.getValue(it.id).isArchived }
        val currencySnapshot = currencyRepository?.load()
        // The settings' base currency comes first, then the first active account's currency, then
        // any account's currency, then "CNY" when there are no accounts at all.
        val reportingCurrency = currencySnapshot?.baseCurrency?.name
            ?: activeAccounts.firstOrNull()?.currencyCode
            ?: accounts.firstOrNull()?.currencyCode
            ?: "CNY"

        val overview = accountBalanceOverview(
            accounts = entityAccounts,
            baseCurrencyCode = reportingCurrency,
            currencySettings = currencySnapshot,
        )
        val now = ZonedDateTime.now(clock)
        // Twelve instants ordered oldest first, from eleven weeks ago up to now.
        // calculateAssetTrend relies on this ascending order.
        val trendDates = (11 downTo 0).map { weeksAgo ->
            now.minusWeeks(weeksAgo.toLong()).toInstant()
        }
        // Only movements from the oldest boundary onward are needed to roll balances back across
        // the window.
        val trendMovements = dao.mainTrendMovementsSince(trendDates.first().toEpochMilli())
        val trend = calculateAssetTrend(
            accounts = entityAccounts,
            entries = trendMovements,
            boundaries = trendDates,
            baseCurrencyCode = reportingCurrency,
            convert = { balance, currency ->
                convertReportingBalance(balance, currency, reportingCurrency, currencySnapshot)
            },
        )
        val today = LocalDate.now(clock)
        val dayStart = profileRecordingWindowStart(today).atStartOfDay(clock.zone).toInstant()
        // The DAO is given dayEndExclusive minus one millisecond, which is the last millisecond
        // before tomorrow starts. The month window below is bounded the same way.
        val dayEndExclusive = today.plusDays(1).atStartOfDay(clock.zone).toInstant()
        val monthStart = today.withDayOfMonth(1).atStartOfDay(clock.zone).toInstant()
        val monthEndExclusive = today.plusMonths(1).withDayOfMonth(1).atStartOfDay(clock.zone).toInstant()
        // Each returned epoch value becomes a local date in the clock's zone. The linked set drops
        // repeated days and keeps the DAO's order.
        val activeDays = dao.activeTransactionDaysBetween(
            dayStart.toEpochMilli(),
            dayEndExclusive.toEpochMilli() - 1,
        ).mapTo(linkedSetOf<LocalDate>()) { Instant.ofEpochMilli(it).atZone(clock.zone).toLocalDate() }
        // Budgets are optional on the home screen; a failed load just hides them.
        val budgetManagement = try {
            budgetRepository?.loadManagement()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled load stops instead of being treated as a
            // budget failure.
            throw e
        } catch (e: Exception) {
            null
        }

        // The budget cards show at most the first five budgets, but the summary is built from all
        // of them.
        MainSnapshot(
            accounts = activeAccounts,
            assetBalance = overview.assetBalance ?: BigDecimal.ZERO,
            creditDebt = overview.creditDebt ?: BigDecimal.ZERO,
            netWorth = overview.netWorth ?: BigDecimal.ZERO,
            baseCurrencyCode = reportingCurrency,
            transactionCount = dao.activeTransactionCount(),
            usedCategoryCount = dao.usedCategoryCount(),
            assetTrend = trend,
            profileReferenceDate = today,
            profileRecordedDates = activeDays,
            profileCurrentMonthDays = dao.activeDayCountBetween(
                monthStart.toEpochMilli(),
                monthEndExclusive.toEpochMilli() - 1,
            ),
            profileLongestStreak = dao.longestActiveDayStreak(),
            earliestCreatedAt = dao.earliestTransactionCreation()?.let(Instant::ofEpochMilli),
            earliestRecordAt = dao.earliestTransactionTimestamp()?.let(Instant::ofEpochMilli),
            profileRecordedDayCount = dao.activeRecordedDayCount(),
            assetBalanceAvailable = overview.assetBalance != null,
            creditDebtAvailable = overview.creditDebt != null,
            netWorthAvailable = overview.netWorth != null,
            budgetCards = budgetManagement?.budgets.orEmpty().take(5),
            budgetSummary = budgetManagement?.let { management ->
                HomeBudgetSummary.from(
                    budgets = management.budgets,
                    now = now.toInstant(),
                )
            },
        )
    }
}

/**
 * Every account marked includeInTotalAssets with a non-zero balance is sorted into one bucket.
 * Asset-type accounts are summed with their sign. Other accounts with negative balances count as
 * debt and are stored as positive values. Other accounts with positive balances are counted as
 * credit. Example: an asset at 500, a credit account at -200 and another at +30 give assets 500,
 * debt 200 and net 500 + 30 - 200 = 330.
 */
internal fun accountBalanceOverview(
    accounts: List<AccountEntity>,
    baseCurrencyCode: String,
    currencySettings: CurrencySettingsSnapshot?,
): AccountManagementOverview {
    val assetValues = mutableListOf<BigDecimal?>()
    val liabilityValues = mutableListOf<BigDecimal?>()
    val positiveNonAssetValues = mutableListOf<BigDecimal?>()
    accounts.forEach { account ->
        if (!account.includeInTotalAssets) return@forEach
        val originalBalance = account.cachedBalanceDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // Zero balances are skipped, so an empty account never blocks a total over a missing rate.
        if (originalBalance.signum() == 0) return@forEach
        val converted = convertReportingBalance(
            amount = originalBalance,
            sourceCurrency = account.currencyCode,
            baseCurrency = baseCurrencyCode,
            currencySettings = currencySettings,
        )
        when {
            account.type == "asset" -> assetValues += converted
            originalBalance.signum() < 0 -> liabilityValues += converted?.negate()
            else -> positiveNonAssetValues += converted
        }
    }
    val assets = sumAvailable(assetValues)
    val liabilities = sumAvailable(liabilityValues)
    val credits = sumAvailable(positiveNonAssetValues)
    // Net worth is unknown as soon as any one bucket could not be converted.
    val net = if (assets == null || liabilities == null || credits == null) null else assets + credits - liabilities
    // accountCount counts every account passed in, including those excluded from the totals.
    return AccountManagementOverview(
        netWorth = net,
        assetBalance = assets,
        creditDebt = liabilities,
        accountCount = accounts.size,
        baseCurrencyCode = baseCurrencyCode,
    )
}

/**
 * Returns null if any value is null, and zero for an empty list.
 */
private fun sumAvailable(values: List<BigDecimal?>): BigDecimal? {
    var total = BigDecimal.ZERO
    for (value in values) {
        if (value == null) return null
        total += value
    }
    return total
}

/**
 * A zero amount, or an amount already in the base currency, is returned unchanged without needing
 * any rates. Otherwise, with no settings the result is null.
 */
internal fun convertReportingBalance(
    amount: BigDecimal,
    sourceCurrency: String,
    baseCurrency: String,
    currencySettings: CurrencySettingsSnapshot?,
): BigDecimal? = if (amount.signum() == 0 || sourceCurrency == baseCurrency) {
    amount
} else {
    currencySettings?.convert(amount, sourceCurrency, baseCurrency)
}

internal suspend fun calculateAssetTrend(
    accounts: List<AccountEntity>,
    entries: List<AccountTrendMovementRow>,
    boundaries: List<Instant>,
    baseCurrencyCode: String,
    convert: (BigDecimal, String) -> BigDecimal?,
): List<MainAssetTrendPoint> {
    // Only included accounts of type "asset" or "credit" take part in the trend.
    val accountIds = accounts
        .asSequence()
        .filter { account ->
            account.includeInTotalAssets &&
                (account.type == "asset" || account.type == "credit")
        }
        .map { it.id }
        .toSet()
    var currentNet = BigDecimal.ZERO
    accounts.forEach { account ->
        if (account.id !in accountIds) return@forEach
        // These returns leave calculateAssetTrend itself, because forEach is inline. One
        // unparseable or unconvertible balance empties the whole trend.
        val balance = account.cachedBalanceDecimal.toBigDecimalOrNull() ?: return emptyList()
        currentNet += convert(balance, account.currencyCode) ?: return emptyList()
    }
    if (boundaries.isEmpty()) return emptyList()
    val signedMovements = entries.mapIndexed { index, entry ->
        if (index % 256 == 0) currentCoroutineContext().ensureActive()
        if (entry.accountId !in accountIds) return@mapIndexed null
        val amount = entry.signedAmountDecimal.toBigDecimalOrNull() ?: return emptyList()
        entry.timestampEpochMillis to (convert(amount, entry.currencyCode) ?: return emptyList())
    }.filterNotNull().sortedBy { it.first }
    currentCoroutineContext().ensureActive()

    // Movements after the first boundary; each is removed once a boundary reaches its timestamp.
    val latestBoundary = boundaries.first().toEpochMilli()
    var rangeDelta = signedMovements
        .asSequence()
        .filter { it.first > latestBoundary }
        .fold(BigDecimal.ZERO) { total, movement -> total + movement.second }
    var cursor = signedMovements.indexOfFirst { it.first > latestBoundary }
    if (cursor == -1) cursor = signedMovements.size

    // Each point is the current net minus the movements that came later. Example: current net
    // 1000, +100 at t=5, -50 at t=15, boundaries 0, 10 and 20. The delta starts at 50, giving 950
    // at boundary 0. Removing +100 gives 1050 at boundary 10, and removing -50 gives 1000 at
    // boundary 20.
    return boundaries.map { boundary ->
        while (cursor < signedMovements.size && signedMovements[cursor].first <= boundary.toEpochMilli()) {
            rangeDelta -= signedMovements[cursor].second
            cursor++
        }
        MainAssetTrendPoint(
            boundary = boundary,
            value = currentNet - rangeDelta,
        )
    }
}
