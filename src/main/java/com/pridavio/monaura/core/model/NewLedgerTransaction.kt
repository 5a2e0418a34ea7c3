/*
 * Holds the data for a transaction about to be recorded: amounts, kind, currencies, source and
 * optional destination account, category, tags, times, note, exclusion flags and attachment paths.
 */
package com.pridavio.monaura.core.model

import java.time.Instant
import java.util.UUID

/**
 * Each instance gets a fresh random UUID string as id unless one is given, and updatedAt defaults
 * to the same createdAt instant.
 */
data class NewLedgerTransaction(
    val id: String = UUID.randomUUID().toString(),
    val amount: Money,
    val accountAmount: Money? = null,
    val kind: TransactionKind,
    val currency: CurrencyCode,
    val sourceAccountId: String,
    val destinationAccountId: String? = null,
    val destinationAmount: Money? = null,
    val destinationCurrency: CurrencyCode? = null,
    val categoryId: String? = null,
    val tagIds: Set<String> = emptySet(),
    val aggregationTimeZoneIdentifier: String,
    val timestamp: Instant,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = createdAt,
    val note: String = "",
    val isExcludedFromBudget: Boolean = false,
    val isExcludedFromStatistics: Boolean = false,
    val attachmentPaths: List<String> = emptyList(),
)
