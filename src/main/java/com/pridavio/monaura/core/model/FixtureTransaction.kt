/*
 * Holds one transaction as a kotlinx-serializable record, keeping amount, status and every time
 * value as plain strings and linking to accounts, category and tags by string ids.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so every constructor call must pass all nineteen values, using null only
 * for deletedAt, counterpartyAccountId and categoryId.
 */
@Serializable
data class FixtureTransaction(
    val id: String,
    val amount: String,
    val kind: String,
    val currencyCode: String,
    val status: String,
    val deletedAt: String?,
    val isSoftDeleted: Boolean,
    val aggregationTimeZoneIdentifier: String,
    val timestamp: String,
    val createdAt: String,
    val updatedAt: String,
    val note: String,
    val isExcludedFromStatistics: Boolean,
    val isExcludedFromBudget: Boolean,
    val attachmentPaths: List<String>,
    val accountId: String,
    val counterpartyAccountId: String?,
    val categoryId: String?,
    val tagIds: List<String>,
)
