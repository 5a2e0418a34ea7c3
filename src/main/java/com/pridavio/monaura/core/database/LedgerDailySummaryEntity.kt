/*
 * Room entity for ledger_daily_summaries rows, each keyed by a single string.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Amounts are kept as decimal strings, and only accountId and categoryId may be null.
 */
@Entity(tableName = "ledger_daily_summaries")
data class LedgerDailySummaryEntity(
    @PrimaryKey val key: String,
    val timeZoneIdentifier: String,
    val dayEpochMillis: Long,
    val accountId: String?,
    val categoryId: String?,
    val accountCurrencyCode: String,
    val netAmountDecimal: String,
    val currencyCode: String,
    val kind: String,
    val amountDecimal: String,
    val recordCount: Int,
    val firstCreatedAtEpochMillis: Long,
)
