package com.pridavio.monaura.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.domain.MainSnapshot
import com.pridavio.monaura.core.domain.StatisticsCategorySlice
import com.pridavio.monaura.core.domain.StatisticsComponentType
import com.pridavio.monaura.core.domain.StatisticsRepository
import java.time.Instant

/**
 * PullToRefreshBox is an experimental Material 3 API, so this opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    uiState: MainUiState,
    homeHistory: @Composable (content: @Composable () -> Unit) -> Unit = { content -> content() },
    statisticsRepository: StatisticsRepository,
    refreshKey: Int,
    statisticsComponentOrder: List<StatisticsComponentType>,
    hiddenStatisticsComponents: Set<StatisticsComponentType>,
    accountingMonthStartDay: Int = 1,
    preferencesRevision: Int = 0,
    externalTab: MainTab = MainTab.HOME,
    externalTabRequest: Int = 0,
    onRetry: () -> Unit,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: (String) -> Unit,
    onManageCategories: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenCategory: (
        slice: StatisticsCategorySlice,
        rangeStartInclusive: Instant,
        rangeEndExclusive: Instant,
    ) -> Unit,
    onOpenDailyReceipt: () -> Unit,
    onOpenEarnings: () -> Unit = {},
    onOpenBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit = {},
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    // Saved with the selected tab so that, after recreation, the effect does not re-apply an
    // already handled request over the user's own tab choice.
    var appliedTabRequest by rememberSaveable { mutableStateOf(0) }
    // An external tab request is applied once per request number.
    LaunchedEffect(externalTabRequest) {
        // Only a number strictly above the last applied one switches tabs, so the caller must
        // raise externalTabRequest for each new request. A repeated or lower number is ignored,
        // and the default 0 never applies.
        if (externalTabRequest > appliedTabRequest) {
            selectedTab = externalTab
            appliedTabRequest = externalTabRequest
        }
    }
    // Plain remember, not rememberSaveable, so a pending selection is dropped back to null on
    // configuration change.
    var pendingSelection by remember { mutableStateOf<String?>(null) }
    val holder = rememberSaveableStateHolder()
    // Only the top status-bar inset is read here. It is recomputed when the insets change and
    // passed down as a Dp value.
    val topInsetDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Resolved during composition here because MainScreenContent receives the label as a plain
    // String.
    val addTransactionLabel = stringResource(R.string.main_add_transaction)
    // The pull indicator only shows for reloads after content was visible.
    val isPullRefreshing = uiState.isLoading &&
        uiState.snapshot != MainSnapshot.Empty
    // Pulling to refresh runs the same onRetry callback as the error retry.
    PullToRefreshBox(
        isRefreshing = isPullRefreshing,
        onRefresh = onRetry,
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        MainScreenContent(
            uiState = uiState,
            onRetry = onRetry,
            selectedTab = selectedTab,
            onSelectedTabChange = { selectedTab = it },
            onAddTransaction = onAddTransaction,
            pendingSelection = pendingSelection,
            onPendingSelectionChange = { pendingSelection = it },
            holder = holder,
            preferencesRevision = preferencesRevision,
            homeHistory = homeHistory,
            topInsetDp = topInsetDp,
            onShowTransactions = onShowTransactions,
            onOpenTransaction = onOpenTransaction,
            onManageAccounts = onManageAccounts,
            onOpenDailyReceipt = onOpenDailyReceipt,
            onOpenEarnings = onOpenEarnings,
            onOpenBudget = onOpenBudget,
            onOpenBudgetDetail = onOpenBudgetDetail,
            statisticsRepository = statisticsRepository,
            refreshKey = refreshKey,
            statisticsComponentOrder = statisticsComponentOrder,
            hiddenStatisticsComponents = hiddenStatisticsComponents,
            onOpenCalendar = onOpenCalendar,
            onOpenCategory = onOpenCategory,
            accountingMonthStartDay = accountingMonthStartDay,
            onManageCategories = onManageCategories,
            onOpenSettings = onOpenSettings,
            onOpenPro = onOpenPro,
            addTransactionLabel = addTransactionLabel,
        )
    }
}
