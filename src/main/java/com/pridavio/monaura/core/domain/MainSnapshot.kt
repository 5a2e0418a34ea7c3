/*
 * Holds one immutable bundle of account, balance, net-worth, record-day and budget figures, plus a
 * preset Empty instance with zero amounts and empty collections.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

/**
 * As a data class it gets value equality and copy(), so a caller can change single fields of an
 * existing snapshot while the rest stay as they are.
 */
data class MainSnapshot(
    val accounts: List<MainAccount>,
    val assetBalance: BigDecimal,
    val creditDebt: BigDecimal,
    val netWorth: BigDecimal,
    val baseCurrencyCode: String,
    val transactionCount: Int,
    val usedCategoryCount: Int,
    val assetTrend: List<MainAssetTrendPoint>,
    val profileReferenceDate: LocalDate,
    val profileRecordedDates: Set<LocalDate>,
    val profileCurrentMonthDays: Int,
    val profileLongestStreak: Int,
    val earliestCreatedAt: Instant? = null,
    val earliestRecordAt: Instant? = null,
    val profileRecordedDayCount: Int = 0,
    val assetBalanceAvailable: Boolean = true,
    val creditDebtAvailable: Boolean = true,
    val netWorthAvailable: Boolean = true,
    val budgetCards: List<ManagedBudget> = emptyList(),
    val budgetSummary: HomeBudgetSummary? = null,
) {
    companion object {
        /**
         * Empty leaves every defaulted field at its default, so all three availability flags read
         * true and budgetSummary is null; its reference date is epoch day 0.
         */
        val Empty = MainSnapshot(
            accounts = emptyList(),
            assetBalance = BigDecimal.ZERO,
            creditDebt = BigDecimal.ZERO,
            netWorth = BigDecimal.ZERO,
            baseCurrencyCode = "CNY",
            transactionCount = 0,
            usedCategoryCount = 0,
            assetTrend = emptyList(),
            profileReferenceDate = LocalDate.ofEpochDay(0),
            profileRecordedDates = emptySet(),
            profileCurrentMonthDays = 0,
            profileLongestStreak = 0,
        )
    }
}
