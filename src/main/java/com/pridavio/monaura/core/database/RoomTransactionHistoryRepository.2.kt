package com.pridavio.monaura.core.database

import com.pridavio.monaura.core.domain.SystemDefaultCatalog
import com.pridavio.monaura.core.domain.SystemDefaultTranslations
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import java.math.BigDecimal
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

/**
 * Display names are localized with the default locale at call time, so the same row can map to
 * different names after a locale change.
 */
internal fun TransactionHistoryRow.toDomain(
    tags: List<TransactionTagOption>,
): TransactionHistoryItem {
    // Both conditions are needed: a transfer row whose account amount is zero or negative is not
    // marked as a transfer.
    val isTransfer =
        kind == "transfer" &&
            accountAmountDecimal.toBigDecimal() > BigDecimal.ZERO
    // Unreadable values fall back instead of failing: a bad amount becomes zero, an unknown kind
    // EXPENSE, an unknown status NORMAL, and a null deleted flag counts as not deleted.
    return TransactionHistoryItem(
        id = id,
        sortKey = sortKey,
        amount = amountDecimal.toBigDecimalOrNull() ?: BigDecimal.ZERO,
        currencyCode = currencyCode,
        kind = TransactionKind.entries.firstOrNull { it.storageValue == kind } ?: TransactionKind.EXPENSE,
        status = TransactionStatus.entries.firstOrNull { it.storageValue == statusCode } ?: TransactionStatus.NORMAL,
        timestamp = Instant.ofEpochMilli(timestampEpochMillis),
        createdAt = Instant.ofEpochMilli(createdAtEpochMillis),
        note = note,
        isExcludedFromBudget = isExcludedFromBudget,
        isExcludedFromStatistics = isExcludedFromStatistics,
        attachmentPaths = decodeHistoryStringList(attachmentPathsJson),
        accountId = accountId,
        accountName = SystemDefaultCatalog.accountName(
            identifier = accountSystemIdentifier,
            storedName = accountName,
            language = Locale.getDefault().toLanguageTag(),
        ),
        accountIcon = accountIcon,
        accountColor = accountColor,
        counterpartyAccountId = counterpartyAccountId,
        counterpartyAccountName = destinationAccountName?.let {
            SystemDefaultCatalog.accountName(
                identifier = destinationSystemIdentifier,
                storedName = it,
                language = Locale.getDefault().toLanguageTag(),
            )
        },
        categoryId = categoryId,
        categoryName = categoryName?.let {
            // Goes through historyCategoryName so system posting categories are translated too.
            historyCategoryName(
                identifier = categorySystemIdentifier,
                storedName = it,
                language = Locale.getDefault().toLanguageTag(),
            )
        },
        categoryIcon = categoryIcon,
        categoryColor = categoryColor,
        tags = tags,
        categoryImagePath = categoryCustomIconPath,
        accountCurrencyCode = accountCurrencyCode,
        destinationAccountIcon = destinationAccountIcon,
        destinationAccountColor = destinationAccountColor,
        destinationAccountCurrencyCode = destinationAccountCurrencyCode,
        accountImagePath = accountCustomIconPath,
        destinationAccountImagePath = destinationAccountCustomIconPath,
        categoryParentName = categoryParentName?.let {
            historyCategoryName(
                identifier = categoryParentSystemIdentifier,
                storedName = it,
                language = Locale.getDefault().toLanguageTag(),
            )
        },
        isTransfer = isTransfer,
        settlementTransactionId = settlementTransactionId,
        isCategoryDeleted = categoryIsDeleted == true,
        isCategoryArchived = categoryIsArchived,
    )
}

/**
 * Any parse failure, including a single non-string element, yields an empty list; for example
 * ["a", 1] gives [].
 */
private fun decodeHistoryStringList(value: String): List<String> =
    runCatching {
        Json.parseToJsonElement(value).jsonArray.map { Json.decodeFromJsonElement<String>(it) }
    }.getOrDefault(emptyList())

/**
 * Case- and accent-insensitive key: NFD splits accents off, the marks are stripped, and ROOT
 * lowercasing avoids locale rules, so "Café" becomes "cafe".
 */
internal fun searchKey(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

// System posting categories are translated from their source name; others go through the catalog.
internal fun historyCategoryName(
    identifier: String?,
    storedName: String,
    language: String,
): String {
    val category = SystemPostingCategory.entries.firstOrNull { it.identifier == identifier }
    if (category != null) {
        return SystemDefaultTranslations.text(category.sourceName, language)
    }
    return SystemDefaultCatalog.categoryName(identifier, storedName, language)
}
