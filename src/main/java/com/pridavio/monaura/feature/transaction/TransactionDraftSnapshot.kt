/*
 * Converts a transaction entry UI state to a Bundle and back, storing each field under a fixed
 * string key. draftBundle writes enums by name, the instant as ISO-8601 text and collections as
 * string ArrayLists. restoreTransactionDraft reverses this and gives null instead of throwing when
 * the bundle is missing or malformed.
 */
package com.pridavio.monaura.feature.transaction

import android.os.Bundle
import com.pridavio.monaura.core.model.CurrencyCode
import java.time.Instant

/**
 * The stored key strings differ from the constant names, for example DUAL_AMOUNT is saved as
 * "separate". Editing a string stops bundles saved earlier from restoring that field, and for a
 * required field the whole restore returns null.
 */
private const val KIND = "kind"
private const val ACCOUNT_ID = "account"
private const val DESTINATION_ACCOUNT_ID = "destination"
private const val SOURCE_CURRENCY = "currency"
private const val DESTINATION_CURRENCY = "destinationCurrency"
private const val CATEGORY_ID = "category"
private const val AMOUNT = "amount"
private const val SOURCE_AMOUNT = "sourceAmount"
private const val TARGET_AMOUNT = "targetAmount"
private const val FOCUS = "focus"
private const val DUAL_AMOUNT = "separate"
private const val NOTE = "note"
private const val TIMESTAMP = "time"
private const val TAG_IDS = "tags"
private const val ATTACHMENT_PATHS = "attachments"
private const val OWNED_ATTACHMENT_PATHS = "owned"
private const val EXCLUDE_FROM_STATISTICS = "excludeStatistics"
private const val EXCLUDE_FROM_BUDGET = "excludeBudget"

/**
 * owned is written under its own key beside attachmentPaths. Sets and lists are copied into
 * ArrayLists because Bundle stores string lists only as ArrayList, and nullable IDs are stored as
 * null entries.
 */
fun TransactionEntryUiState.draftBundle(owned: Set<String>): Bundle = Bundle().apply {
    putString(KIND, kind.name)
    putString(ACCOUNT_ID, selectedAccountId)
    putString(DESTINATION_ACCOUNT_ID, selectedDestinationAccountId)
    putString(SOURCE_CURRENCY, sourceCurrency.name)
    putString(DESTINATION_CURRENCY, destinationCurrency.name)
    putString(CATEGORY_ID, selectedCategoryId)
    putString(AMOUNT, amountInput)
    putString(SOURCE_AMOUNT, sourceAmountInput)
    putString(TARGET_AMOUNT, targetAmountInput)
    putString(FOCUS, amountFocus.name)
    putBoolean(DUAL_AMOUNT, enableSeparateAmounts)
    putString(NOTE, note)
    putString(TIMESTAMP, timestamp.toString())
    putStringArrayList(TAG_IDS, ArrayList(selectedTagIds))
    putStringArrayList(ATTACHMENT_PATHS, ArrayList(attachmentPaths))
    putStringArrayList(OWNED_ATTACHMENT_PATHS, ArrayList(owned))
    putBoolean(EXCLUDE_FROM_STATISTICS, isExcludedFromStatistics)
    putBoolean(EXCLUDE_FROM_BUDGET, isExcludedFromBudget)
}

/**
 * Kind, both currencies, focus and timestamp are required. IDs may stay null, text fields fall
 * back to empty strings, missing lists become empty collections and absent booleans read as false.
 */
fun restoreTransactionDraft(bundle: Bundle?): TransactionEntryUiState? {
    if (bundle == null) return null
    // Any requireNotNull failure, unknown enum name or unparsable instant is caught here. For
    // example, a stored focus of "SOURCE" maps to TransactionAmountFocus.SOURCE, but a name not in
    // the enum throws and the function returns null.
    return runCatching {
        // Tag IDs pass through toSet, so duplicates collapse, while attachment paths keep their
        // saved order.
        TransactionEntryUiState(
            kind = requireNotNull(bundle.getString(KIND)).let(TransactionEntryKind::valueOf),
            isExcludedFromStatistics = bundle.getBoolean(EXCLUDE_FROM_STATISTICS),
            isExcludedFromBudget = bundle.getBoolean(EXCLUDE_FROM_BUDGET),
            selectedAccountId = bundle.getString(ACCOUNT_ID),
            selectedDestinationAccountId = bundle.getString(DESTINATION_ACCOUNT_ID),
            sourceCurrency = requireNotNull(bundle.getString(SOURCE_CURRENCY)).let(CurrencyCode::valueOf),
            destinationCurrency = requireNotNull(bundle.getString(DESTINATION_CURRENCY)).let(CurrencyCode::valueOf),
            selectedCategoryId = bundle.getString(CATEGORY_ID),
            amountInput = bundle.getString(AMOUNT).orEmpty(),
            sourceAmountInput = bundle.getString(SOURCE_AMOUNT).orEmpty(),
            targetAmountInput = bundle.getString(TARGET_AMOUNT).orEmpty(),
            amountFocus = requireNotNull(bundle.getString(FOCUS)).let(TransactionAmountFocus::valueOf),
            enableSeparateAmounts = bundle.getBoolean(DUAL_AMOUNT),
            note = bundle.getString(NOTE).orEmpty(),
            timestamp = Instant.parse(requireNotNull(bundle.getString(TIMESTAMP))),
            selectedTagIds = bundle.getStringArrayList(TAG_IDS).orEmpty().toSet(),
            attachmentPaths = bundle.getStringArrayList(ATTACHMENT_PATHS).orEmpty().toList(),
        )
    }.getOrNull()
}
