package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.AccountManagementOverview
import com.pridavio.monaura.core.domain.CurrencySettingsSnapshot
import com.pridavio.monaura.core.domain.MainAssetTrendPoint
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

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
        // Unparseable balances count as zero and are skipped.
        val originalBalance = account.cachedBalanceDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO
        if (originalBalance.signum() == 0) return@forEach
        val converted = convertReportingBalance(
            amount = originalBalance,
            sourceCurrency = account.currencyCode,
            baseCurrency = baseCurrencyCode,
            currencySettings = currencySettings,
        )
        when {
            account.type == "asset" -> assetValues += converted
            // Negated so total debt is reported as a positive amount.
            originalBalance.signum() < 0 -> liabilityValues += converted?.negate()
            else -> positiveNonAssetValues += converted
        }
    }
    val assets = sumAvailable(assetValues)
    val liabilities = sumAvailable(liabilityValues)
    val credits = sumAvailable(positiveNonAssetValues)
    // Net is only given when every bucket converted.
    val net = if (assets == null || liabilities == null || credits == null) null else assets + credits - liabilities
    return AccountManagementOverview(
        netBalance = net,
        totalAssets = assets,
        totalDebt = liabilities,
        accountCount = accounts.size,
        baseCurrencyCode = baseCurrencyCode,
    )
}

/**
 * One unconvertible value makes the whole total null; an empty list sums to zero.
 */
private fun sumAvailable(values: List<BigDecimal?>): BigDecimal? {
    var total = BigDecimal.ZERO
    for (value in values) {
        if (value == null) return null
        total += value
    }
    return total
}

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
        // One unparseable balance or failed conversion empties the whole trend rather than giving
        // a partial one.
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

    // Boundaries must be in ascending order for this cursor walk. Each point is the current net
    // minus movements after that boundary. Example: net 100, +30 at t=5, -10 at t=15, boundaries
    // 0, 10, 20 give 80, 110, 100.
    return boundaries.map { boundary ->
        while (cursor < signedMovements.size && signedMovements[cursor].first <= boundary.toEpochMilli()) {
            rangeDelta -= signedMovements[cursor].second
            cursor++
        }
        MainAssetTrendPoint(
            instant = boundary,
            netAssets = currentNet - rangeDelta,
        )
    }
}
