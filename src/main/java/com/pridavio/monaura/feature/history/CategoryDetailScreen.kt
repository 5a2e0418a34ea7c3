/*
 * Shows one category's slice of a statistics window: a summary card, a subcategory breakdown and
 * that category's transactions, with older pages loaded as the list scrolls. Two view models back
 * it, one for the breakdown and one for the transaction history, whose filter starts from the
 * request's kind, category, descendants and time window. Picking a subcategory re-scopes the
 * history view model, and the summary card and section total then follow its state. Tapping a
 * transaction overlays the detail screen, and a row's delete goes through a confirmation dialog
 * held in local state.
 */
package com.pridavio.monaura.feature.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.MonauraCompactTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.model.TransactionKind

/**
 * A statistics slice opened: the donut of its subcategories over the category's transactions in
 * the same window. Choosing a subcategory narrows the list to it.
 */
@Composable
fun CategoryDetailRoute(
    statisticsRepository: StatisticsRepository,
    historyRepository: TransactionHistoryRepository,
    customCurrencyRepository: CustomCurrencyRepository,
    request: CategoryDetailRequest,
    onBack: () -> Unit,
    onEditTransaction: (String) -> Unit,
    onCopyTransaction: (String) -> Unit,
) {
    // Keyed on the request's string form, so each distinct request gets its own view model
    // instance, while recompositions and returns to the same request reuse the existing one.
    val viewModel: CategoryDetailViewModel = viewModel(
        key = "category-detail-$request",
        factory = CategoryDetailViewModel.factory(statisticsRepository, request),
    )
    // Descendants are included so that transactions filed under subcategories count toward the
    // opened category; this filter is only the starting one and is later narrowed through
    // onScopedCategorySelected.
    val history: TransactionHistoryViewModel = viewModel(
        key = "category-history-$request",
        factory = TransactionHistoryViewModel.factory(
            historyRepository,
            initialFilter = TransactionHistoryFilter(
                kind = request.kind,
                categoryId = request.categoryId,
                includeCategoryDescendants = true,
                startInclusive = request.startInclusive,
                endExclusive = request.endExclusive,
            ),
        ),
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val historyState by history.uiState.collectAsStateWithLifecycle()
    // Saveable, so the highlighted subcategory survives activity recreation; pendingDelete below
    // uses plain remember and is lost on recreation.
    var selectedCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    val pendingDelete = remember { mutableStateOf<TransactionHistoryItem?>(null) }
    // Remembered per history view model, so the status actions built from it keep the same
    // instance across recompositions.
    val onStatusItem = remember(history) { UpdateStatusReference(history) }
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize()) {
            MonauraCompactTopAppBar(
                title = request.title,
                navigateBack = onBack,
                backContentDescription = stringResource(R.string.history_back),
            )
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(MonauraPageTokens.pageInset)) {
                item {
                    CategoryDetailSummaryCard(request, historyState.summary, historyState.summaryLoading, state.detail)
                }
                item {
                    CategoryBreakdownCard(
                        state = state,
                        selectedCategoryId = selectedCategoryId,
                        onSelected = { id ->
                            selectedCategoryId = id
                            history.onScopedCategorySelected(id ?: request.categoryId)
                        },
                        onRetry = viewModel::refresh,
                    )
                }
                item {
                    val summary = historyState.summary
                    CategoryTransactionsSectionTitle(
                        if (historyState.summaryLoading) null else if (request.kind == TransactionKind.INCOME) summary.income else summary.expense,
                        summary.currencyCode,
                    )
                }
                val transactions = historyState.items
                // Rows are keyed by transaction id, so each row keeps its state when an older page
                // is appended or an item is deleted.
                items(transactions.size, key = { transactions[it].id }) { index ->
                    val transaction = transactions[index]
                    HistoryTransactionRow(
                        transaction = transaction,
                        onOpenDetail = history::openDetail,
                        onEditTransaction = { onEditTransaction(it.id) },
                        onCopyTransaction = { onCopyTransaction(it.id) },
                        onStatusChange = remember(onStatusItem) { StatusPairAction(onStatusItem) },
                        onDelete = remember { SetPendingDeleteAction(pendingDelete) },
                        onStartBatch = null,
                        statusEnabled = !historyState.isReplacing,
                    )
                }
                when {
                    // A trailing item with no visible content loads the next older page once it is
                    // composed, that is, once it is scrolled into range. Keying the effect on the
                    // list size re-runs it after each page arrives, so paging continues while the
                    // trailer stays in view and stops once canLoadOlder turns false.
                    transactions.isNotEmpty() -> if (historyState.canLoadOlder) item {
                        LaunchedEffect(transactions.size) { history.loadOlder() }
                    }
                    // Loading and empty states are only reached when the list is empty, so a
                    // reload over existing rows shows no spinner.
                    historyState.isLoading -> item { LoadingState() }
                    else -> item { CategoryTransactionsEmptyState() }
                }
            }
        }
        // Drawn after the column inside the Box so it covers the list; its own BackHandler is
        // composed later and so takes back presses while it is open.
        if (historyState.selectedDetail != null) {
            TransactionDetailScreen(
                historyState,
                history,
                customCurrencyRepository,
                { onEditTransaction(it.id) },
                { onCopyTransaction(it.id) },
            )
        }
    }
    // Clearing pendingDelete before calling delete closes the dialog immediately, however long the
    // deletion takes.
    pendingDelete.value?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(stringResource(R.string.history_delete_title)) },
            text = { Text(stringResource(R.string.history_delete_message)) },
            confirmButton = {
                TextButton({ pendingDelete.value = null; history.delete(item) }) {
                    Text(stringResource(R.string.history_delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton({ pendingDelete.value = null }) { Text(stringResource(R.string.history_cancel)) } },
        )
    }
}
