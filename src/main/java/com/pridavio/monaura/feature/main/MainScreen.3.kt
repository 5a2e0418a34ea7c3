package com.pridavio.monaura.feature.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.MainAccount
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.feature.history.HomeTransactionHistoryRoute

// Reports the account matching the id (or null when none matches), then the id itself.
private fun onAccountSelected(
    onAccount: (MainAccount?) -> Unit,
    onId: (String) -> Unit,
    state: State<MainUiState>,
    id: String
) {
    // Reads state.value at call time, so the lookup uses the latest snapshot. With duplicate ids
    // the first account wins.
    onAccount(state.value.snapshot.accounts.firstOrNull { account -> account.id == id })
    // Runs even when the lookup found nothing, and always after the account callback.
    onId(id)
}

@Composable
private fun mainRouteContent(
    tabIndex: Int,
    transactionHistoryRepository: TransactionHistoryRepository,
    customCurrencyRepository: CustomCurrencyRepository,
    pageSize: Int,
    onAccountClick: (MainAccount) -> Unit,
    onOpenAccounts: () -> Unit,
    onEditTransaction: (String) -> Unit,
    onDeleteTransaction: (String) -> Unit,
    onAddTransaction: () -> Unit,
    viewModel: MainViewModel,
    header: @Composable () -> Unit
) {
    // Keyed on the callback, so the same lambda instance survives recompositions until
    // onEditTransaction changes.
    val onEdit = remember(onEditTransaction) {
        { transaction: TransactionHistoryItem -> onEditTransaction(transaction.id) }
    }
    // Same keying as onEdit, but for onDeleteTransaction.
    val onDelete = remember(onDeleteTransaction) {
        { transaction: TransactionHistoryItem -> onDeleteTransaction(transaction.id) }
    }
    // A bound method reference created on every recomposition would be a new object. Remembering
    // it per viewModel keeps one instance.
    val openAction = remember(viewModel) { viewModel::mainRouteAction }
    HomeTransactionHistoryRoute(
        selectedTabIndex = tabIndex,
        transactionHistoryRepository = transactionHistoryRepository,
        customCurrencyRepository = customCurrencyRepository,
        pageSize = pageSize,
        onAccountClick = onAccountClick,
        onOpenAccounts = onOpenAccounts,
        onEdit = onEdit,
        onDelete = onDelete,
        onAddRecord = onAddTransaction,
        openAction = openAction,
        tabletContentPadding = MainNavigationTokens.contentPadding,
        header = header,
    )
}
