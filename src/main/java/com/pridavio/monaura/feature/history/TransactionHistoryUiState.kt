/*
 * Holds everything the transaction history screen shows as one immutable value: a paged window of
 * items, the overall and per-day summaries with their loading and error flags, the filter and its
 * options, the open detail item, and batch selection, edit and delete progress. Derived properties
 * read through to the window and work out how many filters are in effect.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.SystemTransactionFilter
import com.pridavio.monaura.core.domain.TransactionBatchDeletion
import com.pridavio.monaura.core.domain.TransactionBatchPlan
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryOptions
import com.pridavio.monaura.core.domain.TransactionHistorySummary
import com.pridavio.monaura.core.domain.TransactionWindow
import java.time.LocalDate

/**
 * The defaults start with isLoading and summaryLoading true, so a freshly built state shows
 * loading before any data arrives.
 */
data class TransactionHistoryUiState(
    val window: TransactionWindow = TransactionWindow(),
    val summary: TransactionHistorySummary = TransactionHistorySummary.empty(),
    val summaryLoading: Boolean = true,
    val hasSummary: Boolean = false,
    val summaryError: Boolean = false,
    val dailySummaries: Map<LocalDate, TransactionHistorySummary> = emptyMap(),
    val dailySummaryError: Boolean = false,
    val options: TransactionHistoryOptions? = null,
    val filter: TransactionHistoryFilter = TransactionHistoryFilter(),
    val isReplacing: Boolean = false,
    val isLoading: Boolean = true,
    val isLoadingOlder: Boolean = false,
    val isLoadingNewer: Boolean = false,
    val initialError: Boolean = false,
    val olderError: Boolean = false,
    val newerError: Boolean = false,
    val selectedDetail: TransactionHistoryItem? = null,
    val isDetailLoading: Boolean = false,
    val isDetailMutating: Boolean = false,
    val detailErrorMessage: String? = null,
    val deletedItem: TransactionHistoryItem? = null,
    val dataRevision: Int = 0,
    val datePreset: HistoryDatePreset? = null,
    val isSelecting: Boolean = false,
    val batchIds: Set<String> = emptySet(),
    val batchReading: Boolean = false,
    val batchSaving: Boolean = false,
    val batchError: String? = null,
    val batchPlan: TransactionBatchPlan? = null,
    val batchPicker: TransactionBatchPlan? = null,
    val batchDeletion: TransactionBatchDeletion? = null,
    val batchFeedback: String? = null,
    val batchFeedbackAction: String? = null,
    val batchAffectedCount: Int = 0,
    val batchWasDeletion: Boolean = false,
) {
    // items and the two paging flags come straight from window, so they cannot drift from the
    // loaded page.
    val items: List<TransactionHistoryItem> get() = window.items
    val canLoadOlder: Boolean get() = window.canLoadOlder
    val canLoadNewer: Boolean get() = window.canLoadNewer
    // Only a failed initial load yields a message; olderError and newerError leave this null.
    val errorMessage: String?
        get() = if (initialError) "load" else null

    // A date range counts once if either bound is set, tags only when non-empty, and systemFilter
    // only when it is not ALL. Example: both dates plus two tags gives 2.
    val activeFilterCount: Int
        get() = listOf(
            filter.accountId,
            filter.categoryId,
            filter.startInclusive ?: filter.endExclusive,
            filter.tagIds.takeIf(Set<String>::isNotEmpty),
            filter.systemFilter.takeIf { it != SystemTransactionFilter.ALL },
        ).count { it != null }
    // Non-blank text or a kind counts here but not in activeFilterCount, and any non-null
    // systemFilter, even ALL, makes this true.
    val hasActiveFilters: Boolean
        get() = filter.text.isNotBlank() || filter.kind != null ||
            filter.systemFilter != null || activeFilterCount > 0
}
