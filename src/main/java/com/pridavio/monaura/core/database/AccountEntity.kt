/*
 * Room entity for one row of the accounts table, keyed by a string id. The cached balance and
 * credit limit are stored as String columns rather than numbers, the timestamps are nullable epoch
 * milliseconds, and sortOrder holds an integer position.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey val id: String,
    val storedName: String,
    val systemIdentifier: String?,
    val type: String,
    val icon: String,
    val color: String,
    val customIconPath: String?,
    val cardCoverImagePath: String?,
    val isArchived: Boolean,
    val sortOrder: Int,
    val createdAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long?,
    val includeInTotalAssets: Boolean,
    val cachedBalanceDecimal: String,
    val creditLimitDecimal: String?,
    val billingDay: Int?,
    val paymentDay: Int?,
    val lastFourDigits: String?,
    val currencyCode: String,
)
