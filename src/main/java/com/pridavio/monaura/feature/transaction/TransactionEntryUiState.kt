/*
 * Holds one immutable snapshot of the transaction entry screen: the entry kind, the loaded
 * account, category and tag options, the raw amount texts, the selections and the progress flags.
 * Derived properties look up the selected ids in the loaded lists, so an id with no matching
 * option reads as nothing selected. For transfers with separate amounts, the source and target
 * texts replace the single amount text in every amount check. canSubmit combines the flags, the
 * amount checks and the selections into one gate.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.TransactionCategoryOption
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.model.CurrencyCode
import java.time.Instant

/**
 * isLoading starts true, so canSubmit is false until a loaded state replaces this default.
 */
data class TransactionEntryUiState(
    val kind: TransactionEntryKind = TransactionEntryKind.EXPENSE,
    val accounts: List<TransactionAccountOption> = emptyList(),
    val categories: List<TransactionCategoryOption> = emptyList(),
    val tags: List<TransactionTagOption> = emptyList(),
    val showTagField: Boolean = true,
    val selectedAccountId: String? = null,
    val selectedDestinationAccountId: String? = null,
    val sourceCurrency: CurrencyCode = CurrencyCode.CNY,
    val destinationCurrency: CurrencyCode = CurrencyCode.CNY,
    val selectedCategoryId: String? = null,
    val amountInput: String = "",
    val sourceAmountInput: String = "",
    val targetAmountInput: String = "",
    val amountFocus: TransactionAmountFocus = TransactionAmountFocus.SINGLE,
    val enableSeparateAmounts: Boolean = false,
    val note: String = "",
    val selectedTagIds: Set<String> = emptySet(),
    val attachmentPaths: List<String> = emptyList(),
    val isImportingAttachments: Boolean = false,
    val isCreatingTag: Boolean = false,
    val timestamp: Instant = Instant.EPOCH,
    val isExcludedFromBudget: Boolean = false,
    val isExcludedFromStatistics: Boolean = false,
    val isLoading: Boolean = true,
    val isInputPending: Boolean = false,
    val isSaving: Boolean = false,
    val isSaved: Boolean = false,
    val error: TransactionEntryError? = null,
) {
    val selectedAccount: TransactionAccountOption?
        get() = accounts.firstOrNull { it.id == selectedAccountId }

    val destinationAccounts: List<TransactionAccountOption>
        get() {
            // With no resolved source account no destination is offered; otherwise every other
            // account is a candidate.
            val sourceAccount = selectedAccount ?: return emptyList()
            return accounts.filterNot { it.id == sourceAccount.id }
        }

    /**
     * Searching destinationAccounts means a destination id equal to the source id resolves to
     * null.
     */
    val selectedDestinationAccount: TransactionAccountOption?
        get() = destinationAccounts.firstOrNull { it.id == selectedDestinationAccountId }

    /**
     * Keeps the selected ids that match a loaded tag, in tag list order; other selected ids and
     * null tag ids are dropped.
     */
    val visibleSelectedTagIds: Set<String>
        get() = tags.mapNotNull(TransactionTagOption::id)
            .filterTo(linkedSetOf()) { id -> id in selectedTagIds }

    val selectedCategory: TransactionCategoryOption?
        get() = categories.firstOrNull { it.id == selectedCategoryId }

    val canSubmit: Boolean
        get() = !isLoading &&
            !isInputPending &&
            !isSaving &&
            !isImportingAttachments &&
            !hasUnresolvedExpression &&
            hasPositiveAmounts &&
            when (kind) {
                // Transfers need a resolved destination that differs from the source.
                TransactionEntryKind.TRANSFER ->
                    selectedAccount != null && selectedDestinationAccount != null
                // Only a set category id is checked here, not a matching loaded category.
                TransactionEntryKind.EXPENSE, TransactionEntryKind.INCOME ->
                    selectedAccount != null && selectedCategoryId != null
            }

    /**
     * With separate transfer amounts, the focus picks the target or source text.
     */
    val activeAmountInput: String
        get() = if (kind == TransactionEntryKind.TRANSFER && enableSeparateAmounts) {
            if (amountFocus == TransactionAmountFocus.TARGET) targetAmountInput else sourceAmountInput
        } else {
            amountInput
        }

    // True when a non-blank input is not yet a plain decimal number.
    val hasUnresolvedExpression: Boolean
        get() {
            val inputs = if (kind == TransactionEntryKind.TRANSFER && enableSeparateAmounts) {
                listOf(sourceAmountInput, targetAmountInput)
            } else {
                listOf(amountInput)
            }
            // Commas count as decimal points, so "12,5" is resolved and "3+4" is not.
            return inputs.any { input ->
                input.isNotBlank() && input.replace(',', '.').toBigDecimalOrNull() == null
            }
        }

    private val hasPositiveAmounts: Boolean
        get() {
            if (kind == TransactionEntryKind.TRANSFER && enableSeparateAmounts) {
                // signum() is 1 only above zero, so a null or zero result fails.
                return TransactionAmountExpression.evaluateOrNull(sourceAmountInput)?.signum() == 1 &&
                    TransactionAmountExpression.evaluateOrNull(targetAmountInput)?.signum() == 1
            }
            return TransactionAmountExpression.evaluateOrNull(amountInput)?.signum() == 1
        }
}
