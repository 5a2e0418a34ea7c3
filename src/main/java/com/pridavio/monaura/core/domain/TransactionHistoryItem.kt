/*
 * Holds one transaction as a flat, immutable record that joins its own values with the names,
 * icons and colors of its account, an optional destination account and an optional category, plus
 * its tags and account movements.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.time.Instant

/**
 * As a data class, equality, hashCode and copy cover every constructor property, with lists
 * compared by content. Omitting accountCurrencyCode copies the currencyCode from the same call,
 * e.g. "EUR" gives "EUR". A copy that changes only currencyCode keeps the old accountCurrencyCode,
 * because copy defaults to the current property values.
 */
data class TransactionHistoryItem(
    val id: String,
    val sortKey: String,
    val amount: BigDecimal,
    val currencyCode: String,
    val kind: TransactionKind,
    val status: TransactionStatus,
    val timestamp: Instant,
    val createdAt: Instant,
    val note: String,
    val isExcludedFromBudget: Boolean = false,
    val isExcludedFromStatistics: Boolean,
    val attachmentPaths: List<String>,
    val accountId: String,
    val accountName: String,
    val accountIcon: String,
    val accountColor: String,
    val counterpartyAccountId: String?,
    val destinationAccountName: String?,
    val categoryId: String?,
    val categoryName: String?,
    val categoryIcon: String?,
    val categoryColor: String?,
    val tags: List<TransactionTagOption>,
    val categoryCustomIconPath: String? = null,
    val accountCurrencyCode: String = currencyCode,
    val destinationAccountIcon: String? = null,
    val destinationAccountColor: String? = null,
    val destinationAccountCurrencyCode: String? = null,
    val accountMovements: List<TransactionAccountMovement> = emptyList(),
    val accountCustomIconPath: String? = null,
    val destinationAccountCustomIconPath: String? = null,
    val categoryParentName: String? = null,
    val isTransferIn: Boolean = false,
    val settlementTransactionId: String? = null,
    val isCategoryDeleted: Boolean = false,
    val isCategoryArchived: Boolean = false,
)
