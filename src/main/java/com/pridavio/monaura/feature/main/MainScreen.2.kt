package com.pridavio.monaura.feature.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.MainAccount
import com.pridavio.monaura.core.domain.MainRepository
import com.pridavio.monaura.core.domain.StatisticsCategorySlice
import com.pridavio.monaura.core.domain.StatisticsComponentType
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import java.time.Instant

// Builds the main view model, refreshes it whenever refreshKey is positive, and wires the
// screen's callbacks together.
@Composable
fun MainRoute(
    repository: MainRepository,
    historyRepository: TransactionHistoryRepository,
    onEditTransaction: (String) -> Unit,
    onCopyTransaction: (String) -> Unit,
    onDataChanged: () -> Unit,
    statisticsRepository: StatisticsRepository,
    refreshKey: Int,
    statisticsComponentOrder: List<StatisticsComponentType>,
    hiddenStatisticsComponents: Set<StatisticsComponentType>,
    accountingMonthStartDay: Int = 1,
    preferencesRevision: Int = 0,
    externalTab: MainTab? = MainTab.HOME,
    externalTabRequest: Int = 0,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: (String) -> Unit,
    onManageCategories: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenCategory: (StatisticsCategorySlice, Instant, Instant) -> Unit,
    onOpenDailyReceipt: () -> Unit,
    onOpenEarnings: () -> Unit = {},
    onOpenBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit = {},
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit = {},
    modifier: Modifier = Modifier,
    onAccountPreview: (MainAccount?) -> Unit = {},
    customCurrencyRepository: CustomCurrencyRepository,
) {
    // viewModel() keeps one instance per ViewModelStoreOwner and uses the factory only when none
    // exists yet, so a different repository passed on a later composition is not picked up.
    val viewModel: MainViewModel = viewModel(factory = MainViewModel.factory(repository))
    // Collection pauses while the lifecycle is below STARTED, so uiState can lag until the screen
    // is visible again.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on refreshKey, the effect restarts only when the value changes, so callers must change
    // it to request another refresh.
    LaunchedEffect(refreshKey) {
        // The default 0 and negative values never refresh; only a positive key does.
        if (refreshKey > 0) {
            viewModel.refresh()
        }
    }

    // History edits call onDataChanged and also refresh this view model, so the overview updates
    // without waiting for a new refreshKey. The account callback reads uiState when it runs and
    // calls onAccountPreview before onManageAccounts.
    MainScreen(
        uiState = uiState,
        onRefresh = viewModel::refresh,
        transactionHistoryContent = { onSelectionChanged ->
            MainTransactionHistory(
                accountingMonthStartDay = accountingMonthStartDay,
                repository = historyRepository,
                customCurrencyRepository = customCurrencyRepository,
                refreshKey = refreshKey,
                onOpenTransaction = onOpenTransaction,
                onAddTransaction = onAddTransaction,
                onEditTransaction = onEditTransaction,
                onCopyTransaction = onCopyTransaction,
                onDataChanged = {
                    onDataChanged()
                    viewModel.refresh()
                },
                onSelectionChanged = onSelectionChanged,
            )
        },
        statisticsRepository = statisticsRepository,
        refreshKey = refreshKey,
        statisticsComponentOrder = statisticsComponentOrder,
        hiddenStatisticsComponents = hiddenStatisticsComponents,
        accountingMonthStartDay = accountingMonthStartDay,
        preferencesRevision = preferencesRevision,
        externalTab = externalTab,
        externalTabRequest = externalTabRequest,
        onAddTransaction = onAddTransaction,
        onShowTransactions = onShowTransactions,
        onOpenTransactionDetail = onOpenTransaction,
        onShowAccountDetail = { accountId ->
            val accountPreviewId = uiState.state
                .takeIf { viewState ->
                    viewState is MainViewState.Ready &&
                        viewState.overview.selectedTab == MainTab.ACCOUNT
                }
                ?.let { viewState -> viewState as MainViewState.Ready }
                ?.overview
                ?.accounts
                ?.firstOrNull(MainAccount::active)
                ?.id
            onAccountPreview(
                accountPreviewId
                    ?.takeIf { it == accountId }
                    ?.let { null },
            )
            onManageAccounts(accountId)
        },
        onShowCategoryManagement = onManageCategories,
        onOpenCalendar = onOpenCalendar,
        onOpenCategoryStatistics = onOpenCategory,
        onOpenMonthlyReport = onOpenDailyReceipt,
        onOpenConsumptionTrace = onOpenEarnings,
        onOpenBudget = onOpenBudget,
        onOpenBudgetDetail = onOpenBudgetDetail,
        onOpenSettings = onOpenSettings,
        onOpenPro = onOpenPro,
        modifier = modifier,
    )
}
