package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.BudgetRepository
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.HomeBudgetSummary
import com.pridavio.monaura.core.domain.MainAccount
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
import kotlinx.coroutines.withContext

class RoomMainRepository(
    private val database: MonauraDatabase,
    private val currencyRepository: CurrencyRepository? = null,
    private val budgetRepository: BudgetRepository? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
) : MainRepository {
    /**
     * Builds the home-screen snapshot off the main thread; every total and date range below is
     * read from `clock`, so a fixed clock gives repeatable results.
     */
    override suspend fun loadSnapshot(): MainSnapshot = withContext(Dispatchers.Default) {
        val dao = database.ledgerDao()
        val entityAccounts = dao.allAccounts()
        // A cached balance that is missing or does not parse shows as zero instead of failing the
        // whole load.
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
        // `getValue` cannot miss here, since both lists come from the same `allAccounts()` call.
        // Archived accounts are hidden from the list but still count in the overview and trend.
        val activeAccounts = accounts.filterNot { entityAccountById.getValue(it.id).isArchived }
        val currencySnapshot = currencyRepository?.load()
        // Fallback order is the configured base currency, then the first active account, then any
        // account, then "CNY" when no accounts exist.
        val reportingCurrency = currencySnapshot?.baseCurrency?.name
            ?: activeAccounts.firstOrNull()?.currencyCode
            ?: accounts.firstOrNull()?.currencyCode
            ?: "CNY"

        val overview = accountBalanceOverview(
            accounts = entityAccounts,
            targetCurrency = reportingCurrency,
            currencySnapshot = currencySnapshot,
        )
        val now = ZonedDateTime.now(clock)
        // Twelve weekly points, oldest first, with the last one equal to now. Movements are
        // fetched from the oldest point onward.
        val trendDates = (11 downTo 0).map { weeksAgo ->
            now.minusWeeks(weeksAgo.toLong()).toInstant()
        }
        val trendMovements = dao.mainTrendMovementsSince(trendDates.first().toEpochMilli())
        val trend = calculateAssetTrend(
            accounts = entityAccounts,
            movements = trendMovements,
            trendDates = trendDates,
            reportingCurrency = reportingCurrency,
            balanceIn = { balance, currency ->
                convertReportingBalance(balance, currency, reportingCurrency, currencySnapshot)
            },
        )
        val today = LocalDate.now(clock)
        val dayStart = profileRecordingWindowStart(today).atStartOfDay(clock.zone).toInstant()
        val dayEndExclusive = today.plusDays(1).atStartOfDay(clock.zone).toInstant()
        val monthStart = today.withDayOfMonth(1).atStartOfDay(clock.zone).toInstant()
        // The month end is exclusive, at the next month's first midnight. On the 31st,
        // `plusMonths` lands on the following month's last day, and `withDayOfMonth(1)` still
        // gives its first.
        val monthEndExclusive = today.plusMonths(1).withDayOfMonth(1).atStartOfDay(clock.zone).toInstant()
        val activeDays = dao.activeTransactionDaysBetween(
            dayStart.toEpochMilli(),
            dayEndExclusive.toEpochMilli(),
        ).mapTo(linkedSetOf<LocalDate>(), LocalDate::parse)
        // Budgets are optional on the home screen; a failed load just hides them.
        val budgetManagement = try {
            budgetRepository?.loadManagement()
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            null
        }

        // Missing overview figures display as zero; the flags below use their nullness to tell
        // "not computable" apart from a real zero.
        MainSnapshot(
            accounts = activeAccounts,
            totalBalance = overview.assetBalance ?: BigDecimal.ZERO,
            totalLiabilities = overview.creditDebt ?: BigDecimal.ZERO,
            netWorth = overview.netWorth ?: BigDecimal.ZERO,
            reportingCurrency = reportingCurrency,
            transactionCount = dao.activeTransactionCount(),
            categoryCount = dao.usedCategoryCount(),
            accountTrend = trend,
            today = today,
            activeDays = activeDays,
            activeDayCount = dao.activeDayCountBetween(
                monthStart.toEpochMilli(),
                monthEndExclusive.toEpochMilli(),
            ),
            longestActiveDayStreak = dao.longestActiveDayStreak(),
            firstTransactionCreatedAt = dao.earliestTransactionCreation()?.let(Instant::ofEpochMilli),
            firstTransactionTimestamp = dao.earliestTransactionTimestamp()?.let(Instant::ofEpochMilli),
            recordedDays = dao.activeRecordedDayCount(),
            canCreateTransfer = overview.assetBalance != null,
            canRepayCreditCard = overview.creditDebt != null,
            overviewReady = overview.netWorth != null,
            featuredBudgets = budgetManagement?.budgets.orEmpty().take(5),
            budgetSummary = budgetManagement?.let { management ->
                HomeBudgetSummary.from(
                    budgets = management.budgets,
                    at = now.toInstant(),
                )
            },
        )
    }
}
