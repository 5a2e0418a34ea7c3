/*
 * Room entity for the "transactions" table, where each instance is one row. Amounts are kept as
 * decimal strings, times as epoch milliseconds, and soft deletion as a flag plus an optional
 * timestamp.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fields with defaults can be omitted when constructing: account currency "USD", account amount
 * "0", budget exclusion false, transfer and settlement ids null.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey val id: String,
    val sortKey: String,
    val amountDecimal: String,
    val kind: String,
    val currencyCode: String,
    val statusCode: String,
    val deletedAtEpochMillis: Long?,
    val isSoftDeleted: Boolean,
    val aggregationTimeZoneIdentifier: String,
    val timestampEpochMillis: Long,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val note: String,
    val isExcludedFromBudget: Boolean = false,
    val isExcludedFromStatistics: Boolean,
    val attachmentPathsJson: String,
    val accountId: String,
    val counterpartyAccountId: String?,
    val categoryId: String?,
    val accountCurrencyCode: String = "USD",
    val accountAmountDecimal: String = "0",
    val transferGroupId: String? = null,
    val settlementTransactionId: String? = null,
)
