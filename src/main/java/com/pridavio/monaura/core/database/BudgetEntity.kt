/*
 * Defines the Room row for a budget: the amount is held as a decimal string beside its currency
 * code, account and category scopes each come with an id list, and the timestamps and custom date
 * bounds are nullable epoch milliseconds.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "budgets")
data class BudgetEntity(
    @PrimaryKey val id: String,
    val name: String,
    val amountDecimal: String,
    val currencyCode: String,
    val accountScope: String,
    val accountIds: List<String>,
    val categoryScope: String,
    val categoryIds: List<String>,
    val includeDescendants: Boolean,
    val timeZoneIdentifier: String,
    val period: String,
    val status: String,
    val alertThreshold: Double,
    val isAlertEnabled: Boolean,
    val createdAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long?,
    val sortOrder: Int,
    val notes: String?,
    val customStartDateEpochMillis: Long?,
    val customEndDateEpochMillis: Long?,
    val color: String = "#B4873D",
    val cardCoverImagePath: String? = null
)
