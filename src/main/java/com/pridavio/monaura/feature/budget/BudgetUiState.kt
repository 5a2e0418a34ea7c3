/*
 * Holds the budget screen's state: the loaded snapshot, the selected budget, a paged transaction
 * window with loading and error flags for each paging direction, and save progress.
 */
package com.pridavio.monaura.feature.budget

import com.pridavio.monaura.core.domain.BudgetManagementSnapshot
import com.pridavio.monaura.core.domain.ManagedBudget
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionWindow

data class BudgetUiState(
    val snapshot: BudgetManagementSnapshot? = null,
    val selectedBudget: ManagedBudget? = null,
    val transactionWindow: TransactionWindow = TransactionWindow(),
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isLoadingOlder: Boolean = false,
    val isLoadingNewer: Boolean = false,
    val olderError: Boolean = false,
    val newerError: Boolean = false,
    val errorMessage: String? = null
) {
    val transactions: List<TransactionHistoryItem> get() = transactionWindow.items
    val canLoadOlder: Boolean get() = transactionWindow.canLoadOlder
    val canLoadNewer: Boolean get() = transactionWindow.canLoadNewer
    /**
     * The empty-list message shows only after loading ends without an error, so it never appears
     * during the first load or hides a failure.
     */
    val showsEmptyTransactions: Boolean get() = transactions.isEmpty() && !isLoading && errorMessage == null
}
