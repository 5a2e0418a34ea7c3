/*
 * Builds the app's main screen in Compose. MainRoute gets the main view model, collects its UI
 * state and asks it to refresh when refreshKey turns positive, then passes state and callbacks to
 * MainScreen. MainScreenContent draws an ambient glow, then either a spinner, a load-failure panel
 * or the selected tab page, and then the navigation bar and the add button on top. Each tab's
 * saved state is kept in a SaveableStateHolder under the tab's name. The home tab places an
 * account and budget overview pager inside the transaction history, and the profile tab shows
 * bookkeeping counts and a weekly recording grid. Shared helpers format money, parse account
 * colours, compute trend figures and localize account names.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.pridavio.monaura.core.designsystem.MonauraActionColors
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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.feature.history.HomeTransactionHistoryRoute
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.MonauraPageTransition
import com.pridavio.monaura.core.designsystem.categoryEntityColor
import com.pridavio.monaura.core.domain.MainSnapshot
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Surface
import com.pridavio.monaura.core.designsystem.MonauraAccentColors
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import com.pridavio.monaura.core.designsystem.SpatialWalletCard
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.MainAssetTrendPoint
import java.math.BigDecimal
import java.math.RoundingMode
import java.math.MathContext
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import kotlin.math.max
import kotlinx.coroutines.launch
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import android.content.SharedPreferences
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntSize
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.domain.HomeBudgetSummary
import com.pridavio.monaura.feature.budget.R as BudgetR
import java.text.NumberFormat
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.Settings
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import androidx.compose.material.icons.automirrored.rounded.ListAlt
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.ui.graphics.vector.ImageVector
import java.time.LocalDate
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.offset
import com.pridavio.monaura.core.domain.profileRecordingWindowStart
import java.time.temporal.ChronoUnit
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import com.pridavio.monaura.core.domain.AppLanguages
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.util.Currency

/**
 * Reads the current theme's primary colour on every access, so it can only be read from composable
 * code and always follows a theme change.
 */
internal val Gold
    @Composable
    get() = MaterialTheme.colorScheme.primary

/**
 * Resolves to the theme's outlineVariant colour in every theme, light or dark. It is the thin
 * border colour used on cards, buttons and dividers throughout this file.
 */
internal val DarkOutline
    @Composable
    get() = MaterialTheme.colorScheme.outlineVariant

/**
 * A new brush is built on each read. Infinite offsets resolve against the size of whatever the
 * brush fills, so the gradient runs from the bottom-left corner to the top-right corner of any
 * shape it paints.
 */
internal val MainActionGradient
    @Composable
    get() =
        Brush.linearGradient(
            colors = listOf(MonauraActionColors.start, MonauraActionColors.end),
            start = Offset(0f, Float.POSITIVE_INFINITY),
            end = Offset(Float.POSITIVE_INFINITY, 0f),
        )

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
    // viewModel() caches the instance in the nearest ViewModelStoreOwner, so the factory runs only
    // on first creation. A different repository passed on a later composition does not replace the
    // one the existing view model was built with.
    val viewModel: MainViewModel = viewModel(factory = MainViewModel.factory(repository))
    // Both the State object and its delegated value are kept. onAccountSelected reads the State at
    // click time, so it sees the latest snapshot rather than a value captured when the lambda was
    // built.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder

    // The effect restarts whenever refreshKey changes. A key of 0 or below never triggers a
    // refresh from here, and each new positive key triggers exactly one.
    LaunchedEffect(refreshKey) {
        if (refreshKey > 0) {
            viewModel.refresh()
        }
    }

    // The retry action and the history's data-change callback both notify the host first and then
    // reload the view model. Account taps from the history and from the overview both go through
    // onAccountSelected. A null externalTab falls back to HOME.
    MainScreen(
        uiState = uiState,
        onRetry = { onDataChanged(); viewModel.refresh() },
        homeHistory = { content ->
            MainTransactionHistory(
                repository = historyRepository,
                customCurrencyRepository = customCurrencyRepository,
                onOpenTransaction = onOpenTransaction,
                onAddTransaction = onAddTransaction,
                onEditTransaction = onEditTransaction,
                onCopyTransaction = onCopyTransaction,
                onManageAccounts = { accountId ->
                    onAccountSelected(onAccountPreview, onManageAccounts, uiStateHolder, accountId)
                },
                onDataChanged = {
                    onDataChanged()
                    viewModel.refresh()
                },
                header = content,
            )
        },
        statisticsRepository = statisticsRepository,
        refreshKey = refreshKey,
        statisticsComponentOrder = statisticsComponentOrder,
        hiddenStatisticsComponents = hiddenStatisticsComponents,
        accountingMonthStartDay = accountingMonthStartDay,
        preferencesRevision = preferencesRevision,
        externalTab = externalTab ?: MainTab.HOME,
        externalTabRequest = externalTabRequest,
        onAddTransaction = onAddTransaction,
        onShowTransactions = onShowTransactions,
        onOpenTransaction = onOpenTransaction,
        onManageAccounts = { accountId ->
            onAccountSelected(onAccountPreview, onManageAccounts, uiStateHolder, accountId)
        },
        onManageCategories = onManageCategories,
        onOpenCalendar = onOpenCalendar,
        onOpenCategory = onOpenCategory,
        onOpenDailyReceipt = onOpenDailyReceipt,
        onOpenEarnings = onOpenEarnings,
        onOpenBudget = onOpenBudget,
        onOpenBudgetDetail = onOpenBudgetDetail,
        onOpenSettings = onOpenSettings,
        onOpenPro = onOpenPro,
        modifier = modifier,
    )
}

// Reports the account matching the id (or null when none matches), then the id itself.
private fun onAccountSelected(
    onAccount: (MainAccount?) -> Unit,
    onId: (String) -> Unit,
    state: State<MainUiState>,
    id: String
) {
    // Searches the snapshot current at call time. An id with no matching account, such as the
    // empty string that the "open accounts" paths send, reports null.
    onAccount(state.value.snapshot.accounts.firstOrNull { account -> account.id == id })
    // For callers the order is fixed: the preview callback always runs before the id callback.
    onId(id)
}

/**
 * Adapts id-based callbacks to the item-based ones HomeTransactionHistoryRoute expects, then
 * forwards the tab index, page size and header unchanged. The navigation content padding is passed
 * as the tablet content padding.
 */
@Composable
private fun mainRouteContent(
    tabIndex: Int,
    transactionHistoryRepository: TransactionHistoryRepository,
    customCurrencyRepository: CustomCurrencyRepository,
    pageSize: Int,
    onAccountClick: (MainAccount) -> Unit,
    onOpenAccounts: () -> Unit,
    onEditTransaction: (String) -> Unit,
    onCopyTransaction: (String) -> Unit,
    onDeleteTransaction: (String) -> Unit,
    onAddTransaction: () -> Unit,
    openAction: (String) -> Unit,
    header: @Composable () -> Unit
) {
    // Keyed on the callback, so the same lambda instance survives recompositions until the
    // callback itself changes. The history route is therefore not handed a new function on each
    // pass.
    val onEdit = remember(onEditTransaction) {
        { transaction: TransactionHistoryItem -> onEditTransaction(transaction.id) }
    }
    val onDelete = remember(onDeleteTransaction) {
        { transaction: TransactionHistoryItem -> onDeleteTransaction(transaction.id) }
    }
    HomeTransactionHistoryRoute(
        selectedTabIndex = tabIndex,
        transactionHistoryRepository = transactionHistoryRepository,
        customCurrencyRepository = customCurrencyRepository,
        pageSize = pageSize,
        onAccountClick = onAccountClick,
        onOpenAccounts = onOpenAccounts,
        onEdit = onEdit,
        onDelete = onDelete,
        onCopy = { onCopyTransaction(it.id) },
        onAddRecord = onAddTransaction,
        openAction = openAction,
        tabletContentPadding = MainNavigationTokens.contentPadding,
        header = header,
    )
}

// The home recent history (last three months) below the overview header; deletes go straight to
// the repository and then report the data change.
@Composable
private fun MainTransactionHistory(
    repository: TransactionHistoryRepository,
    customCurrencyRepository: CustomCurrencyRepository,
    onOpenTransaction: (String) -> Unit,
    onAddTransaction: () -> Unit,
    onEditTransaction: (String) -> Unit,
    onCopyTransaction: (String) -> Unit,
    onManageAccounts: (String) -> Unit,
    onDataChanged: () -> Unit,
    header: @Composable () -> Unit,
) {
    // This scope belongs to this composable. A delete still running when the history leaves
    // composition is cancelled together with the scope.
    val scope = rememberCoroutineScope()
    // The home history always uses tab 0 and a page size of 50. Tapping an account opens it by its
    // id, while the general "open accounts" action sends an empty id.
    mainRouteContent(
        tabIndex = 0,
        transactionHistoryRepository = repository,
        customCurrencyRepository = customCurrencyRepository,
        pageSize = 50,
        onAccountClick = { onManageAccounts(it.id) },
        onOpenAccounts = { onManageAccounts("") },
        onEditTransaction = onEditTransaction,
        onCopyTransaction = onCopyTransaction,
        onDeleteTransaction = { id ->
            scope.launch {
                // The item is flagged through setDeleted(id, true) instead of being removed.
                // onDataChanged runs only after that suspend call returns, so the host and the
                // view model reload only after the flag is stored. If setDeleted throws, the
                // notification does not run.
                repository.setDeleted(id, true)
                onDataChanged()
            }
        },
        onAddTransaction = onAddTransaction,
        openAction = onOpenTransaction,
        header = header,
    )
}

/**
 * Layers are drawn in call order inside the caller's Box: glow, body, refresh-failure banner,
 * navigation bar, then the add button, so later layers sit on top. The spinner and the failure
 * panel replace the pages only while the snapshot is still MainSnapshot.Empty. Once any data
 * exists, loading and errors no longer hide the tabs.
 */
@Composable
internal fun BoxScope.MainScreenContent(
    uiState: MainUiState,
    onRetry: () -> Unit,
    selectedTab: MainTab,
    onSelectedTabChange: (MainTab) -> Unit,
    onAddTransaction: () -> Unit,
    pendingSelection: String?,
    onPendingSelectionChange: (String?) -> Unit,
    holder: SaveableStateHolder,
    preferencesRevision: Int,
    homeHistory: @Composable (@Composable () -> Unit) -> Unit,
    topInsetDp: Dp,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: (String) -> Unit,
    onOpenDailyReceipt: () -> Unit,
    onOpenEarnings: () -> Unit,
    onOpenBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit,
    statisticsRepository: StatisticsRepository,
    refreshKey: Int,
    statisticsComponentOrder: List<StatisticsComponentType>,
    hiddenStatisticsComponents: Set<StatisticsComponentType>,
    onOpenCalendar: () -> Unit,
    onOpenCategory: (StatisticsCategorySlice, Instant, Instant) -> Unit,
    accountingMonthStartDay: Int,
    onManageCategories: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit,
    addTransactionLabel: String,
) {
    // On the home tab the glow colour comes from categoryEntityColor, which receives the focused
    // account id (pendingSelection) and Gold. Every other tab uses Gold directly.
    val rawAmbientColor = if (selectedTab == MainTab.HOME) {
        categoryEntityColor(
            pendingSelection,
            Gold,
        )
    } else {
        Gold
    }
    // Animates to each new glow colour over 550 ms. Switching tabs or the focused account
    // therefore fades the tint instead of jumping to the new colour.
    val ambientColor by animateColorAsState(
        targetValue = rawAmbientColor,
        animationSpec = tween(550),
        label = "account-ambient",
    )
    AmbientBackground(
        accent = ambientColor,
    )
    when {
        // Branch order matters. With an empty snapshot, loading wins over an error when both are
        // set, so the spinner shows even if an error message is present.
        uiState.isLoading && uiState.snapshot == MainSnapshot.Empty -> {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // Reached only when not loading, an error is set and no data has arrived yet. A failure
        // with older data on screen falls through to the tab pages and the banner below.
        uiState.errorMessage != null && uiState.snapshot == MainSnapshot.Empty -> {
            LoadFailure(
                onRetry = onRetry,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        else -> {
            // depth maps each tab to its enum ordinal, so the transition sees HOME, STATISTICS and
            // PROFILE as ordered levels 0, 1 and 2.
            MonauraPageTransition(
                targetState = selectedTab,
                depth = { it.ordinal },
            ) { page ->
                holder.SaveableStateProvider(key = page.name) {
                    // Each tab's saveable state is stored under its enum name in the shared
                    // holder. rememberSaveable values inside a tab, such as scroll positions,
                    // survive switching to another tab and back.
                    MainScreenTabPage(
                        page = page,
                        state = uiState,
                        onRetry = onRetry,
                        onAddTransaction = onAddTransaction,
                        onPendingSelectionChange = onPendingSelectionChange,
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
                    )
                }
            }
        }
    }
    // Shown only when a refresh failed while older data is still on screen.
    if (uiState.errorMessage != null && uiState.snapshot != MainSnapshot.Empty) {
        // Aligned to the bottom and lifted by 164 dp of vertical padding, so it shows over the
        // lower part of the page content.
        RefreshFailureBanner(
            onRetry = onRetry,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 164.dp),
        )
    }
    // Drawn after the pages, so it overlays them. Tab taps go straight to onSelectedTabChange, and
    // the bar itself keeps no selection state.
    MainNavigationBar(
        selectedTab = selectedTab,
        onTabSelected = onSelectedTabChange,
        modifier = Modifier.align(Alignment.BottomCenter),
    )
    // The bottom padding is the bar height plus a gap, which places the button just above the
    // navigation bar. navigationBarsPadding also keeps it clear of the system navigation area.
    FloatingActionButton(
        onClick = onAddTransaction,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .navigationBarsPadding()
            .padding(
                end = 20.dp,
                bottom = MainNavigationTokens.barHeight + MainNavigationTokens.actionGap,
            )
            .size(MainNavigationTokens.actionSize),
        shape = CircleShape,
        containerColor = Color.Transparent,
        contentColor = MonauraActionColors.foreground,
    ) {
        // The button's own container is transparent and this Box paints the gradient. The gradient
        // is therefore clipped to the button's circle shape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MainActionGradient),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = addTransactionLabel,
            )
        }
    }
}

/**
 * Maps a tab to its page. Only the home and profile pages read the main snapshot. Statistics loads
 * through its own repository and reacts to refreshKey.
 */
@Composable
private fun MainScreenTabPage(
    page: MainTab,
    state: MainUiState,
    onRetry: () -> Unit,
    onAddTransaction: () -> Unit,
    onPendingSelectionChange: (String?) -> Unit,
    preferencesRevision: Int,
    homeHistory: @Composable (@Composable () -> Unit) -> Unit,
    topInsetDp: Dp,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: (String) -> Unit,
    onOpenDailyReceipt: () -> Unit,
    onOpenEarnings: () -> Unit,
    onOpenBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit,
    statisticsRepository: StatisticsRepository,
    refreshKey: Int,
    statisticsComponentOrder: List<StatisticsComponentType>,
    hiddenStatisticsComponents: Set<StatisticsComponentType>,
    onOpenCalendar: () -> Unit,
    onOpenCategory: (StatisticsCategorySlice, Instant, Instant) -> Unit,
    accountingMonthStartDay: Int,
    onManageCategories: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit,
) {
    when (page) {
        MainTab.HOME -> {
            // A new preferences revision recreates the home content from scratch.
            key(
                preferencesRevision,
            ) {
                // onPendingSelectionChange becomes the account-focus callback, which in turn
                // drives the glow colour in MainScreenContent. onRetry doubles as the budget
                // retry, so a budget retry reloads the whole main state.
                HomeContainer(
                    homeHistory = homeHistory,
                    onAccountFocus = onPendingSelectionChange,
                    snapshot = state.snapshot,
                    topPadding = topInsetDp,
                    onAddTransaction = onAddTransaction,
                    onShowTransactions = onShowTransactions,
                    onOpenTransaction = onOpenTransaction,
                    onManageAccounts = onManageAccounts,
                    onOpenDailyReceipt = onOpenDailyReceipt,
                    onOpenEarnings = onOpenEarnings,
                    onOpenBudget = onOpenBudget,
                    onRetryBudget = onRetry,
                    onOpenBudgetDetail = onOpenBudgetDetail,
                )
            }
        }

        // Not wrapped in key(preferencesRevision), so a revision change does not rebuild
        // statistics.
        MainTab.STATISTICS -> {
            // refreshKey is forwarded so statistics can reload on the same signal that refreshes
            // the main view model.
            StatisticsRoute(
                repository = statisticsRepository,
                refreshKey = refreshKey,
                componentOrder = statisticsComponentOrder,
                hiddenComponents = hiddenStatisticsComponents,
                accountingMonthStartDay = accountingMonthStartDay,
                topPadding = topInsetDp,
                onOpenCalendar = onOpenCalendar,
                onOpenCategory = onOpenCategory,
            )
        }

        // The profile page gets preferencesRevision as a plain parameter instead of being rebuilt
        // by key.
        MainTab.PROFILE -> {
            // The manage-accounts action from the profile always sends an empty id, so
            // onAccountSelected reports a null account preview for it.
            ProfileScreen(
                snapshot = state.snapshot,
                preferencesRevision = preferencesRevision,
                topPadding = topInsetDp,
                onAddTransaction = onAddTransaction,
                onShowTransactions = onShowTransactions,
                onManageAccounts = { onManageAccounts("") },
                onManageCategories = onManageCategories,
                onOpenSettings = onOpenSettings,
                onOpenPro = onOpenPro,
            )
        }
    }
}

/**
 * Draws one radial glow centred horizontally at 38% of the height, with a radius of 78% of the
 * shorter side. For a 1080×2400 canvas the centre is (540, 912) and the radius is 842.4. Alphas
 * are higher in dark themes (0.17 fading to 0.045) than in light themes (0.12 fading to 0.035).
 */
@Composable
private fun AmbientBackground(accent: Color) {
    // Any background with a weighted luminance below 0.5 counts as dark. Black gives 0 and white
    // gives 1.
    val isDark = MaterialTheme.colorScheme.background.luminanceCompat() < 0.5f

    Canvas(modifier = Modifier.fillMaxSize()) {
        val glowCenter = Offset(size.width * 0.5f, size.height * 0.38f)
        val glowRadius = size.minDimension * 0.78f
        // The circle's radius equals the gradient's radius, so the fade to transparent ends
        // exactly at the circle's edge and nothing is drawn beyond it.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    accent.copy(alpha = if (isDark) 0.17f else 0.12f),
                    accent.copy(alpha = if (isDark) 0.045f else 0.035f),
                    Color.Transparent,
                ),
                center = glowCenter,
                radius = glowRadius,
            ),
            radius = glowRadius,
            center = glowCenter,
        )
    }
}

// Two soft radial glows: one in the top-right tinted with the primary color, one on the left edge.
private fun DrawScope.drawAmbientBackground(primary: Color, dark: Boolean) {
    val brushAlpha = if (dark) 0.12f else 0.07f
    val width = size.width
    val height = size.height
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(primary.copy(alpha = brushAlpha), Color.Transparent),
            center = Offset(width * 0.9f, height * 0.03f),
            radius = width * 0.85f,
        ),
        radius = width * 0.85f,
        center = Offset(width * 0.9f, height * 0.03f),
    )
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF3B2C77).copy(alpha = 0.09f), Color.Transparent),
            center = Offset(-width * 0.08f, height * 0.45f),
            radius = width * 0.7f,
        ),
        radius = width * 0.7f,
        center = Offset(-width * 0.08f, height * 0.45f),
    )
}

/**
 * Stacks the header over the overview in one Box. The overview starts at topPadding + 53 dp and
 * the 44 dp header row starts at topPadding + 9 dp. The header therefore ends exactly where the
 * overview begins (9 + 44 = 53).
 */
@Composable
private fun HomeContainer(
    homeHistory: @Composable (@Composable () -> Unit) -> Unit,
    onAccountFocus: (String?) -> Unit,
    snapshot: MainSnapshot,
    topPadding: Dp,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: (String) -> Unit,
    onOpenDailyReceipt: () -> Unit,
    onOpenEarnings: () -> Unit = {},
    onOpenBudget: () -> Unit,
    onRetryBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit = {},
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // HomeOverviewScreen reports a nullable account id. A null becomes an empty string here
        // before it reaches onManageAccounts.
        HomeOverviewScreen(
            homeHistory = homeHistory,
            snapshot = snapshot,
            topPadding = topPadding,
            onAddTransaction = onAddTransaction,
            onShowTransactions = onShowTransactions,
            onOpenTransaction = onOpenTransaction,
            onManageAccounts = { onManageAccounts(it.orEmpty()) },
            onOpenBudget = onOpenBudget,
            onRetryBudget = onRetryBudget,
            onOpenBudgetDetail = onOpenBudgetDetail,
            onAccountFocus = onAccountFocus,
        )
        // The two actions appear in this order: earnings as a plain button, then the daily receipt
        // as the primary, gradient-filled button.
        HomeHeader(
            actions = listOf(
                HeaderAction(
                    icon = Icons.Rounded.Timer,
                    description = stringResource(R.string.earnings_title),
                    onClick = onOpenEarnings,
                ),
                HeaderAction(
                    icon = Icons.AutoMirrored.Rounded.ReceiptLong,
                    description = stringResource(R.string.main_daily_receipt),
                    isPrimary = true,
                    onClick = onOpenDailyReceipt,
                ),
            ),
            modifier = Modifier.padding(top = topPadding + 9.dp),
        )
    }
}

/**
 * Holds the home account filter and hands the whole overview to homeHistory as its header content.
 * Where the overview appears relative to the history items is decided by the history component.
 */
@Composable
private fun HomeOverviewScreen(
    homeHistory: @Composable (@Composable () -> Unit) -> Unit,
    snapshot: MainSnapshot,
    topPadding: Dp,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: (String?) -> Unit,
    onOpenBudget: () -> Unit,
    onRetryBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit = {},
    onAccountFocus: (String?) -> Unit
) {
    val context = LocalContext.current
    // Remembered per Context, so getSharedPreferences is not called on every recomposition. The
    // same preferences object is also passed to HomeOverviewContent.
    val overviewPreferences = remember(context) {
        context.getSharedPreferences("monaura-home", Context.MODE_PRIVATE)
    }
    // Restores the last chosen filter by name, falling back to all accounts.
    val accountFilterState = rememberSaveable {
        // Runs only when rememberSaveable has nothing to restore; after recreation the saved
        // in-memory value is used instead of the preference. Names match ignoring case, and a
        // missing (null) or unknown name matches no entry.
        val savedFilter = overviewPreferences.getString("accountFilter", null)
        mutableStateOf(
            AccountFilter.entries.firstOrNull {
                it.name.equals(savedFilter, true)
            } ?: AccountFilter.ALL
        )
    }
    val accountFilter by accountFilterState
    // Created at this level and passed down, so any state saved through it outlives the overview
    // content it is given to.
    val historyHolder = rememberSaveableStateHolder()
    // Keeps at most the first five matching accounts, in snapshot order. Only ALL, ASSET (type
    // "asset") and CREDIT (type "credit") can let an account through, so BUDGET yields an empty
    // list. With CREDIT selected and eight accounts, three of them credit, three cards are shown.
    val filteredAccounts = remember(snapshot.accounts, accountFilter) {
        snapshot.accounts.filter {
            accountFilter == AccountFilter.ALL ||
                (accountFilter == AccountFilter.ASSET && it.type == "asset") ||
                (accountFilter == AccountFilter.CREDIT && it.type == "credit")
        }.take(5)
    }
    // Leaves topPadding + 53 dp for the header drawn above. Clipping keeps scrolled content from
    // painting into the header area.
    Box(
        Modifier
            .fillMaxSize()
            .padding(top = topPadding + 53.dp)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        // The arguments are positional, so their order must match HomeOverviewContent's parameter
        // list exactly.
        homeHistory {
            HomeOverviewContent(
                historyHolder, accountFilterState, overviewPreferences, snapshot,
                filteredAccounts, onOpenBudget, onManageAccounts, onShowTransactions,
                onRetryBudget, onOpenBudgetDetail, onAccountFocus
            )
        }
    }
}

/**
 * Title plus action buttons in a fixed 44 dp row. Unlike HeaderRow, the title gets no weight; a
 * flexible spacer pushes the buttons to the end, and the title never ellipsizes.
 */
@Composable
private fun HomeHeader(
    actions: List<HeaderAction>,
    modifier: Modifier = Modifier,
) {
    // At font scale 1.5+ use a smaller title so it fits the 44dp row.
    val isLargeFontScale = LocalDensity.current.fontScale >= 1.5f
    // The caller's modifier is applied before the fixed height and padding. A top padding from the
    // caller therefore moves the whole row down and leaves its 44 dp height intact.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .height(44.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.main_tab_home),
            // Cap the Text to the row height (44dp) and center the glyphs
            // vertically inside it.
            modifier = Modifier
                .height(44.dp)
                .semantics { heading() }
                .padding(end = 10.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (isLargeFontScale) 17.sp else 25.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.7).sp,
            maxLines = 1,
        )
        // Takes all remaining width, so the buttons are always right-aligned whatever the title's
        // length.
        Spacer(Modifier.weight(1f))
        // Buttons are spaced 8 dp apart, with no spacer before the first one.
        actions.forEachIndexed { index, action ->
            if (index > 0) Spacer(Modifier.width(8.dp))
            HeaderActionButton(action)
        }
    }
}

/**
 * Same row layout as HomeHeader, but the title takes the remaining width with weight(1f) and ends
 * with an ellipsis when too long. At large scales it drops to 18 sp instead of 17 sp.
 */
@Composable
internal fun HeaderRow(
    title: String,
    actions: List<HeaderAction>,
    modifier: Modifier = Modifier,
) {
    // At font scale 1.5+ step the title's font size down so it fits the row.
    val isLargeFontScale = LocalDensity.current.fontScale >= 1.5f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .height(44.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = if (isLargeFontScale) 18.sp else 25.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.7).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        actions.forEachIndexed { index, action ->
            if (index > 0) Spacer(Modifier.width(8.dp))
            HeaderActionButton(action)
        }
    }
}

/**
 * A fixed dark fill that does not follow the theme. EmptyAccountCard pairs it with white text, so
 * that card looks the same in light and dark themes.
 */
private val DarkCard = Color(0xFF0E0D17)

/**
 * A 44 dp circular button. The primary action gets the gradient fill and the action foreground
 * tint. Other actions use the surface colour at 82% opacity with an 88% onBackground icon. Both
 * kinds share the same thin DarkOutline border.
 */
@Composable
private fun HeaderActionButton(
    action: HeaderAction
) {
    Surface(
        onClick = action.onClick,
        shape = CircleShape,
        color = if (action.isPrimary) {
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)
        },
        border = BorderStroke(
            0.8.dp,
            DarkOutline
        ),
        modifier = Modifier.size(44.dp)
    ) {
        Box(
            // Only the primary action fills the button with the gradient.
            modifier = if (action.isPrimary) {
                Modifier
                    .fillMaxSize()
                    .background(MainActionGradient)
            } else {
                Modifier
            },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = action.icon,
                contentDescription = action.description,
                tint = if (action.isPrimary) {
                    MonauraActionColors.foreground
                } else {
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.88f)
                },
                modifier = Modifier.size(19.dp)
            )
        }
    }
}

/**
 * Placeholder card with the same 300 dp maximum width as AccountCard and a fixed 189 dp height.
 * Its colours are fixed rather than themed. The management label is both the visible second line
 * and the icon's content description.
 */
@Composable
fun EmptyAccountCard(
    title: String = stringResource(R.string.main_no_accounts),
    managementLabel: String = stringResource(R.string.main_account_management)
) {
    Surface(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .fillMaxWidth()
            .height(189.dp),
        shape = RoundedCornerShape(25.dp),
        color = DarkCard,
        border = BorderStroke(
            0.9.dp,
            Color.White
                .copy(alpha = 0.12f)
        )
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(
                10.dp,
                Alignment.CenterVertically
            ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Rounded.AccountBalanceWallet,
                contentDescription = managementLabel,
                tint = MonauraAccentColors.onDarkSurface,
                modifier = Modifier.size(22.dp)
            )
            Text(
                text = title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = managementLabel,
                color = Color.White
                    .copy(alpha = 0.5f),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Maps an account onto SpatialWalletCard. The name is localized and the balance is formatted in
 * the account's own currency. A blank icon picks one of two card symbols by type ("credit" or
 * anything else). An unparsable colour takes parseColor's fallback. showContent is forwarded as
 * isFront.
 */
@Composable
fun AccountCard(account: MainAccount, showContent: Boolean = true, modifier: Modifier = Modifier) {
    SpatialWalletCard(
        name = localizedAccountName(account.name),
        balance = formatMoney(account.balance, account.currencyCode),
        lastFourDigits = account.lastFourDigits,
        icon = account.icon.ifBlank { if (account.type == "credit") "creditcard" else "creditcard.fill" },
        tint = parseColor(account.color),
        coverPath = account.cardCoverImagePath,
        modifier = modifier.widthIn(max = 300.dp).fillMaxWidth(),
        isFront = showContent,
        customIconPath = account.customIconPath
    )
}

/**
 * One tab-like entry per AccountFilter, in enum order, each 44 dp tall. Selection state and the
 * Tab role are exposed to accessibility services. The row only reports taps through onSelected and
 * stores no selection of its own.
 */
@Composable
internal fun AccountFilterRow(selected: AccountFilter, onSelected: (AccountFilter) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        AccountFilter.entries.forEach { item ->
            val label = when (item) {
                AccountFilter.ASSET -> stringResource(R.string.main_filter_assets)
                AccountFilter.CREDIT -> stringResource(R.string.main_filter_credit)
                AccountFilter.ALL -> stringResource(R.string.main_filter_all)
                AccountFilter.BUDGET -> stringResource(R.string.main_budget)
            }
            // The 44 dp height keeps each entry's tap target tall, even though the label, gap and
            // underline take less.
            Column(
                modifier = Modifier
                    .height(44.dp)
                    .contentClickable(onClick = { onSelected(item) })
                    .semantics { this.selected = item == selected; role = Role.Tab },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The selected entry uses full-strength onBackground text in SemiBold. Others use
                // 48% alpha and Normal weight.
                Text(label, color = if (item == selected) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.48f), fontSize = 12.sp, fontWeight = if (item == selected) FontWeight.SemiBold else FontWeight.Normal)
                Spacer(Modifier.height(8.dp))
                // Unselected entries still draw a transparent 23×2 dp bar. Every entry therefore
                // keeps the same height, and labels do not shift when the selection changes.
                Box(Modifier.width(23.dp).height(2.dp).background(if (item == selected) Gold else Color.Transparent, CircleShape))
            }
        }
    }}

/**
 * Summarises a series by its first and last points: change is last minus first, and direction is
 * the sign of the change. The percentage is a plain ratio, not multiplied by 100, so start 200 and
 * end 250 give 0.25. An empty list yields all-null fields, FLAT and no points.
 */
fun calculateTrendPresentation(points: List<MainAssetTrendPoint>): TrendPresentation {
    if (points.isEmpty()) return TrendPresentation(null, null, null, null, null, TrendDirection.FLAT, emptyList())
    val start = points.first().value
    val end = points.last().value
    val delta = end - start
    val direction = when {
        delta.signum() < 0 -> TrendDirection.FALLING
        delta.signum() > 0 -> TrendDirection.RISING
        else -> TrendDirection.FLAT
    }
    val rate = when {
        // Dividing by |start| keeps the sign of the change even for negative starts: start -100
        // and end -50 give 50 / 100 = 0.5, marked rising. When |start| is 0.01 or less, a change
        // below 0.01 in size counts as zero and any larger change gives null.
        start.abs() > BigDecimal("0.01") -> delta.divide(start.abs(), MathContext.DECIMAL128)
        delta.abs() < BigDecimal("0.01") -> BigDecimal.ZERO
        else -> null
    }
    // Min and max span the whole series, not just the endpoints, so every point falls inside 0..1.
    val minValue = points.minOf { it.value }
    val maxValue = points.maxOf { it.value }
    val range = maxValue - minValue
    // For values 100, 300 and 200 the range is 200, so normalizedY is 1, 0 and 0.5. A single
    // point, or any all-equal series, has range 0 and maps every point to 0.5.
    return TrendPresentation(
        startBoundary = points.first().boundary,
        startValue = start,
        endValue = end,
        change = delta,
        percentage = rate,
        direction = direction,
        // Normalized to 0..1 with the maximum at 0; a flat series sits in the middle.
        normalizedY = if (range.signum() == 0) points.map { 0.5f } else points.map { (maxValue - it.value).divide(range, MathContext.DECIMAL128).toFloat() }
    )
}

// Two-page home overview (net worth, budget) with a selectable tab row below the pager.
// The pager grows to the tallest measured page, but never below the token height.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HomeOverviewPager(
    snapshot: MainSnapshot,
    onOpenAccounts: () -> Unit,
    onOpenBudget: () -> Unit,
    onRetryBudget: () -> Unit
) {
    // Always two pages. The tab row below reads currentPage to mark which label is selected.
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberMonauraReducedMotion()
    val pagerShape = RoundedCornerShape(MonauraPageTokens.homeOverviewRadius)
    // Written by the height callbacks handed to each page; the budget page writes its measured
    // pixel height into secondPageHeight. Both start at 0, so until a page reports, the token
    // height decides.
    val firstPageHeight = remember { mutableIntStateOf(0) }
    val secondPageHeight = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // The larger reported height is converted to dp with the current density and never goes below
    // homeOverviewHeight. At density 3, a page reporting 660 px gives 220 dp, which is used only
    // if it exceeds the token.
    val pagerHeight = maxOf(
        MonauraPageTokens.homeOverviewHeight,
        with(density) {
            max(firstPageHeight.intValue, secondPageHeight.intValue).toDp()
        }
    )

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // beyondViewportPageCount = 1 also composes the page that is off screen. Both pages can
        // therefore report their heights before the user swipes.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .clip(pagerShape)
                .background(MaterialTheme.colorScheme.surface)
                .border(0.8.dp, DarkOutline, pagerShape)
                .testTag("home.overview.pager"),
            beyondViewportPageCount = 1,
            verticalAlignment = Alignment.Top
        ) { page ->
            HomeOverviewPage(
                pagerHeight, snapshot, onOpenAccounts, onOpenBudget, onRetryBudget,
                firstPageHeight, secondPageHeight, page
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            listOf(
                R.string.main_net_worth,
                R.string.main_budget
            ).forEachIndexed { index, titleRes ->
                val selected = pagerState.currentPage == index
                // The selected label and its dot use Gold, and the other uses onSurfaceVariant.
                // The colour follows currentPage, so a swipe also moves the highlight.
                val color = if (selected) {
                    Gold
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                // Each label is at least 44 dp in both directions and selectable with the Tab
                // role. A tap jumps straight to the page when reduced motion is on and animates
                // otherwise.
                Row(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .widthIn(min = 44.dp)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = remember(scope, reducedMotion, pagerState, index) {
                                {
                                    scope.launch {
                                        if (reducedMotion) {
                                            pagerState.scrollToPage(index)
                                        } else {
                                            pagerState.animateScrollToPage(index)
                                        }
                                    }
                                    // Returns Unit explicitly, so the lambda is a () -> Unit
                                    // instead of returning the launched Job.
                                    Unit
                                }
                            }
                        )
                        .testTag(
                            if (index == 0) {
                                "home.overview.page.assets"
                            } else {
                                "home.overview.page.budgets"
                            }
                        )
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(5.dp)
                            .background(color, CircleShape)
                    )
                    Text(
                        stringResource(titleRes),
                        color = color,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

// Page content of the home overview pager: page 0 shows the asset overview, every other page the budget overview.
@Composable
private fun PagerScope.HomeOverviewPage(
    minHeight: Dp,
    snapshot: MainSnapshot,
    onAssetClick: () -> Unit,
    onBudgetClick: () -> Unit,
    onBudgetDetailClick: () -> Unit,
    pageIndexState: MutableIntState,
    budgetPageState: MutableIntState,
    page: Int
) {
    // Every page gets at least the shared pager height, so both pages stay as tall as the tallest
    // one reported.
    val modifier = Modifier.fillMaxWidth().heightIn(min = minHeight)
    // Page 0 is the asset overview, and every other index is the budget overview. The budget
    // page's retry action is the callback passed as onBudgetDetailClick, which HomeOverviewPager
    // fills with its retry callback. Each page's height callback is remembered once per page
    // composition and writes into the state given for that page.
    when (page) {
        0 -> AssetOverview(
            snapshot,
            modifier,
            onAssetClick,
            remember { { value: Int -> pageIndexState.setPageIndex(value) } }
        )
        else -> HomeBudgetOverview(
            snapshot.budgetSummary,
            modifier,
            onBudgetClick,
            onBudgetDetailClick,
            remember { { value: Int -> budgetPageState.setBudgetPage(value) } }
        )
    }
}

// Moves the pager to the given page, animated or at once.
private fun CoroutineScope.scrollPagerTo(animate: Boolean, pagerState: PagerState, page: Int) {
    launch {
        if (animate) pagerState.animateScrollToPage(page) else pagerState.scrollToPage(page)
    }
}

private fun MutableIntState.pageIndex(): Int = intValue

private fun MutableIntState.budgetPage(): Int = intValue

/**
 * Plain setters used by the page-height callbacks in HomeOverviewPage. Writing the int state
 * recomposes the pager with its new height.
 */
private fun MutableIntState.setPageIndex(value: Int) {
    intValue = value
}

private fun MutableIntState.setBudgetPage(value: Int) {
    intValue = value
}

/**
 * Preference key under which assetAmountToggle stores the amount-hiding flag.
 */
private const val AMOUNTS_HIDDEN_KEY = "assetAmountsHidden"
private fun isAssetAmountHidden(state: MutableState<Boolean>): Boolean = state.value
private fun setAssetAmountHidden(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Three outcomes. When hidden, a fixed run of four bullets is shown whatever the value. Otherwise
 * the amount is formatted in the snapshot's base currency when hasDecimal is true, or shown as an
 * em dash when there is no amount.
 */
internal fun assetAmountText(snapshot: MainSnapshot, state: MutableState<Boolean>, decimal: BigDecimal, hasDecimal: Boolean): String = if (isAssetAmountHidden(state)) "\u2022\u2022\u2022\u2022" else if (hasDecimal) formatMoney(decimal, snapshot.baseCurrencyCode) else "\u2014"
/**
 * When hidden, only the label is announced, so accessibility services do not read the amount
 * either.
 */
private fun SemanticsPropertyReceiver.assetContentDescription(label: String, amount: String, state: MutableState<Boolean>) {
    contentDescription = if (isAssetAmountHidden(state)) label else "$label, $amount"
}
/**
 * Flips the in-memory flag first, then stores the new value with apply(), which writes in the
 * background. The screen updates at once, whether or not the write has finished.
 */
private fun assetAmountToggle(preferences: SharedPreferences, state: MutableState<Boolean>) {
    setAssetAmountHidden(state, !isAssetAmountHidden(state))
    preferences.edit().putBoolean(AMOUNTS_HIDDEN_KEY, isAssetAmountHidden(state)).apply()
}
/**
 * The whole card is one clickable button that opens budget management. Its size is read below
 * wrapContentHeight, so the reported height is the content's own height, inset padding included,
 * rather than the pager's minimum. That figure is what lets the pager grow to fit.
 */
@Composable
private fun HomeBudgetOverview(
    summary: HomeBudgetSummary?,
    modifier: Modifier,
    onOpen: () -> Unit,
    onRetry: () -> Unit,
    onContentHeightChanged: (Int) -> Unit,
) {
    val density = LocalDensity.current
    // At large font scales the metrics are stacked instead of placed side by side
    val largeFont = density.fontScale >= 1.5f
    // Keyed on the callback, so onSizeChanged keeps the same lambda until the callback changes.
    val onSizeChanged = remember(onContentHeightChanged) {
        { size: IntSize -> onContentHeightChanged(size.height) }
    }
    Column(
        modifier = modifier
            .contentClickable(label = stringResource(BudgetR.string.budget_management), role = Role.Button, onClick = onOpen)
            .testTag("home.overview.budget")
            .wrapContentHeight(Alignment.Top)
            .onSizeChanged(onSizeChanged)
            .padding(MonauraPageTokens.homeOverviewInset),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HomeOverviewLabel(stringResource(R.string.main_budget_overview))
        // A null summary is treated as a failed budget load: only the label and a retry button
        // appear.
        if (summary == null) {
            TextButton(onClick = onRetry) { Text(stringResource(BudgetR.string.budget_retry)) }
        } else {
            // Integer formatting in the default locale adds grouping separators, so 1234 becomes
            // "1,234" in English locales.
            val numberFormat = NumberFormat.getIntegerInstance()
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(numberFormat.format(summary.active), modifier = Modifier.testTag("home.overview.budget.active"), fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 39.sp)
                HomeOverviewLabel(stringResource(BudgetR.string.budget_active_count))
            }
            HorizontalDivider(color = DarkOutline)
            // At font scale 1.5 or more the near-limit and over-budget metrics stack vertically.
            // Otherwise they split the row equally by weight.
            if (largeFont) {
                BudgetOverviewMetric(BudgetR.string.budget_near_limit, summary.nearLimit, MonauraSemanticColors.warning)
                BudgetOverviewMetric(BudgetR.string.budget_over, summary.overBudget, MonauraSemanticColors.negative)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    BudgetOverviewMetric(BudgetR.string.budget_near_limit, summary.nearLimit, MonauraSemanticColors.warning, Modifier.weight(1f))
                    BudgetOverviewMetric(BudgetR.string.budget_over, summary.overBudget, MonauraSemanticColors.negative, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A full-width notice with error-coloured text on the surface colour. It has no action and no
 * retry.
 */
@Composable

internal fun RatesUnavailableNotice() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Text(
            stringResource(R.string.main_rates_unavailable),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}

/**
 * Like the home tab, the content starts at topPadding + 53 dp and the header row is drawn at
 * topPadding + 9 dp over it. The column runs: identity, Pro entry, bookkeeping summary, metrics
 * and recording rhythm.
 */
@Composable

private fun ProfileScreen(
    snapshot: MainSnapshot,
    preferencesRevision: Int,
    topPadding: Dp,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onManageAccounts: () -> Unit,
    onManageCategories: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit,
) {
    // Rebuilt only when the snapshot changes by equals, so recompositions with an equal snapshot
    // reuse the same stats.
    val stats = remember(snapshot) { snapshot.profileStats() }
    Box(
        Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrolling content sits below the header, which is drawn on top of it.
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = topPadding + 53.dp)
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = MainNavigationTokens.contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ProfileIdentitySection(snapshot.earliestCreatedAt, preferencesRevision)
            Spacer(Modifier.height(12.dp))
            ProPaywallEntry(onOpenPro)
            Spacer(Modifier.height(16.dp))
            // The day count comes from the profile stats. The record count and first-record time
            // are read straight from the snapshot.
            BookkeepingHero(
                stats.bookkeepingDays,
                snapshot.transactionCount,
                snapshot.earliestRecordAt,
                onAddTransaction,
            )
            Spacer(Modifier.height(14.dp))
            ProfileMetrics(
                snapshot = snapshot,
                onShowTransactions = onShowTransactions,
                onManageAccounts = onManageAccounts,
                onManageCategories = onManageCategories,
            )
            Spacer(Modifier.height(12.dp))
            RecordingRhythm(stats)
        }
        // Added after the scrolling column, so the header is drawn on top of it.
        HeaderRow(
            stringResource(R.string.main_my_monaura),
            listOf(
                HeaderAction(Icons.Rounded.Settings, stringResource(R.string.main_settings), onClick = onOpenSettings),
            ),
            modifier = Modifier.padding(top = topPadding + 9.dp),
        )
    }
}

// Bookkeeping summary at the top of the main screen: day count, then either a
// prompt to record the first transaction or the date of the first record.
@Composable
private fun BookkeepingHero(
    days: Int,
    transactionCount: Int,
    firstRecord: Instant?,
    onAddTransaction: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.main_bookkeeping_days).uppercase(),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.48f),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp,
            lineHeight = 12.sp,
        )
        Text(
            text = days.toString(),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = when {
                LocalDensity.current.fontScale >= 1.5f -> 42.sp
                else -> 44.sp
            },
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-1.2).sp,
            lineHeight = 50.sp,
        )
        // A zero count always shows the record-first prompt, even if firstRecord is set. With
        // records but a null firstRecord, neither line appears.
        if (transactionCount == 0) {
            // The fixed 44 dp height gives a tall tap target, and the 14 dp top padding pushes the
            // text down inside it.
            Text(
                text = "+  " + stringResource(R.string.main_record_first),
                modifier = Modifier
                    .height(44.dp)
                    .contentClickable(onClick = onAddTransaction)
                    .padding(top = 14.dp),
                color = Gold,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else if (firstRecord != null) {
            // Formatted in the device's default locale and time zone, so the same Instant can show
            // a different calendar date in another zone.
            val firstRecordDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(firstRecord)
            Text(
                text = stringResource(R.string.main_first_record, firstRecordDate),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

@Composable
private fun ProfileMetrics(
    snapshot: MainSnapshot,
    onShowTransactions: () -> Unit,
    onManageAccounts: () -> Unit,
    onManageCategories: () -> Unit
) {
    // metrics and actions are parallel lists matched by index. Records open the transaction list,
    // accounts open account management and categories open category management. Only the first
    // metric is highlighted.
    val metrics = listOf(
        Triple(snapshot.transactionCount, stringResource(R.string.main_records), Icons.AutoMirrored.Rounded.ListAlt),
        Triple(snapshot.accounts.size, stringResource(R.string.main_active_accounts), Icons.Rounded.AccountBalanceWallet),
        Triple(snapshot.usedCategoryCount, stringResource(R.string.main_used_categories), Icons.Rounded.GridView)
    )
    val actions = listOf(
        onShowTransactions,
        onManageAccounts,
        onManageCategories
    )
    // Large font scales stack the metrics vertically instead of side by side.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            metrics.forEachIndexed { index, (value, label, icon) ->
                ProfileMetric(
                    value = value,
                    label = label,
                    icon = icon,
                    highlighted = index == 0,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = actions[index]
                )
            }
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            metrics.forEachIndexed { index, (value, label, icon) ->
                ProfileMetric(
                    value = value,
                    label = label,
                    icon = icon,
                    highlighted = index == 0,
                    modifier = Modifier.weight(1f),
                    onClick = actions[index]
                )
            }
        }
    }
}
/**
 * Clickable only when onClick is given, in which case it also gets the Button role. The
 * highlighted card uses a Gold tint at alpha 0.18 in dark themes and 0.12 in light ones, with a
 * stronger Gold border.
 */
@Composable
private fun ProfileMetric(
    value: Int,
    label: String,
    icon: ImageVector,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    val largeText = LocalDensity.current.fontScale >= 1.5f
    val shape = RoundedCornerShape(20.dp)
    Surface(
        modifier = modifier
            .heightIn(min = 76.dp)
            .then(
                if (onClick != null) {
                    Modifier.contentClickable(onClick = onClick).semantics { role = Role.Button }
                } else {
                    Modifier
                }
            ),
        shape = shape,
        color = if (highlighted) Gold.copy(alpha = if (MaterialTheme.colorScheme.background.luminanceCompat() < 0.5f) 0.18f else 0.12f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, if (highlighted) Gold.copy(alpha = 0.28f) else DarkOutline)
    ) {
        // At font scale 1.5 or more the icon sits beside the value and label. Otherwise the three
        // stack centred with a smaller 17 dp icon. The icon has no content description; the label
        // text names the metric.
        if (largeText) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(icon, contentDescription = null, tint = Gold)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Text(
                        value.toString(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        label,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = Gold)
                Text(
                    value.toString(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Black,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Gathers the snapshot's profile properties into one ProfileStats; ProfileScreen caches the result
 * per snapshot.
 */
private fun MainSnapshot.profileStats(): ProfileStats = ProfileStats(
    referenceDate = profileReferenceDate,
    bookkeepingDays = profileRecordedDayCount,
    currentMonthDays = profileCurrentMonthDays,
    longestStreak = profileLongestStreak,
    recordedDates = profileRecordedDates,
)

// Card with the recorded-date grid and summaries; at large font scales the
// header and summaries stack vertically instead of sharing a row.
@Composable
private fun RecordingRhythm(stats: ProfileStats) {
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(27.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, DarkOutline)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            if (largeFont) {
                Column {
                    Text(
                        text = stringResource(R.string.main_recording_rhythm),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    )
                    Text(
                        text = stringResource(R.string.main_past_year).uppercase(Locale.ROOT),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        lineHeight = 12.sp
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.main_recording_rhythm),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.main_past_year).uppercase(Locale.ROOT),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        lineHeight = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            // The grid takes the stats' reference date as today, not the device clock, so it stays
            // consistent with the counts computed for the same snapshot.
            RecordingGrid(recordedDates = stats.recordedDates, today = stats.referenceDate)
            Spacer(Modifier.height(10.dp))
            if (largeFont) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The current-month figure is labelled with the natural-month string from the
                    // design-system resources.
                    RhythmSummary(
                        title = stringResource(com.pridavio.monaura.core.designsystem.R.string.accounting_month_natural),
                        value = stringResource(R.string.main_days_value, stats.currentMonthDays)
                    )
                    RhythmSummary(
                        title = stringResource(R.string.main_longest_streak),
                        value = stringResource(R.string.main_days_value, stats.longestStreak)
                    )
                }
            } else {
                Row {
                    RhythmSummary(
                        title = stringResource(com.pridavio.monaura.core.designsystem.R.string.accounting_month_natural),
                        value = stringResource(R.string.main_days_value, stats.currentMonthDays)
                    )
                    Spacer(Modifier.weight(1f))
                    RhythmSummary(
                        title = stringResource(R.string.main_longest_streak),
                        value = stringResource(R.string.main_days_value, stats.longestStreak)
                    )
                }
            }
        }
    }
}

/**
 * Draws one column per week from the window start, with seven rows per column. A cell is gold when
 * recorded, faint when after today, and neutral otherwise. Weekday labels on the left and month
 * labels above use the same start date and offsets, so labels, rows and columns line up.
 */
@Composable
private fun RecordingGrid(
    recordedDates: Set<LocalDate>,
    today: LocalDate,
) {
    val locale = Locale.getDefault()
    // The window start depends on the locale and is treated as row 0 of the first column. For a
    // start 16 days before today, WEEKS.between gives 2, so 3 columns are drawn and today falls in
    // the third.
    val startDate = profileRecordingWindowStart(today, locale)
    // +1 so the week containing today is included
    val spannedWeeks = ChronoUnit.WEEKS.between(startDate, today).toInt() + 1
    // Remembered per locale, so the month and weekday formatters are not rebuilt on every
    // recomposition.
    val monthFormatter = remember(locale) { DateTimeFormatter.ofPattern("MMM", locale) }
    val weekdayFormatter = remember(locale) { DateTimeFormatter.ofPattern("EEE", locale) }

    val cellSize = 12.dp
    val gap = 3.dp
    val headerHeight = 16.dp
    val cellShape = RoundedCornerShape(2.dp)

    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Empty past cells are slightly stronger in dark themes (11% onSurface) than in light ones
    // (8%), so they stay visible on either background.
    val emptyColor = if (MaterialTheme.colorScheme.background.luminanceCompat() < 0.5f) {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.11f)
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    }
    // Days after the reference date in the last week are drawn almost invisible, so the final
    // column keeps its shape without looking recorded or missed.
    val futurePlaceholder = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.025f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Weekday labels align with the grid rows.
        Column(
            modifier = Modifier.width(34.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(headerHeight))
            // Labels only rows whose java.time day-of-week value is 1, 3 or 5 (Monday, Wednesday,
            // Friday). Which rows those are depends on the window's starting weekday.
            for (dow in 0 until 7) {
                val rowDate = startDate.plusDays(dow.toLong())
                val showLabel = rowDate.dayOfWeek.value in listOf(1, 3, 5)
                Box(
                    modifier = Modifier.height(cellSize),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (showLabel) {
                        Text(
                            text = weekdayFormatter.format(rowDate),
                            color = labelColor,
                            fontSize = 10.sp,
                            lineHeight = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // Starts scrolled to Int.MAX_VALUE, which the scroll state clamps to its maximum. The
        // newest weeks at the right end are therefore visible first.
        Column(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState(Int.MAX_VALUE)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val cellWithGap = cellSize + gap
            // Each week column takes cell plus gap, 15 dp. The header is that times the week count
            // plus 20 dp, so the last month label can run past the final column; 53 weeks give 795
            // + 20 dp.
            Box(
                modifier = Modifier
                    .width(spannedWeeks * cellWithGap + 20.dp)
                    .height(headerHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                for (week in 0 until spannedWeeks) {
                    val weekStart = startDate.plusWeeks(week.toLong())
                    val nextMonth = weekStart.plusMonths(1).withDayOfMonth(1)
                    // A week gets a month label when it starts on the 1st, or when the next
                    // month's 1st falls within its seven days. A week starting on the 29th of a
                    // 31-day month contains the next 1st three days later, so that month's name is
                    // used.
                    val monthBoundaryInWeek = when {
                        weekStart.dayOfMonth == 1 -> weekStart
                        nextMonth < weekStart.plusDays(7) -> nextMonth
                        else -> null
                    }
                    if (monthBoundaryInWeek != null) {
                        // The label sits at the start of the week's column, including when the
                        // month begins mid-week.
                        val xOffset = week * cellWithGap
                        Text(
                            text = monthFormatter.format(monthBoundaryInWeek),
                            modifier = Modifier.offset(x = xOffset),
                            color = labelColor,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(gap))
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (week in 0 until spannedWeeks) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(gap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (dow in 0 until 7) {
                            // Cells fill column by column: cell (week, dow) is the start date plus
                            // week*7 + dow days, the same offsets used for the weekday labels.
                            val cellDate = startDate.plusDays((week * 7 + dow).toLong())
                            // The future check comes first, so a recorded date after the reference
                            // date still shows as a placeholder.
                            val cellColor = when {
                                cellDate.isAfter(today) -> futurePlaceholder
                                cellDate in recordedDates -> Gold
                                else -> emptyColor
                            }
                            Box(
                                modifier = Modifier
                                    .size(cellSize)
                                    .background(cellColor, cellShape),
                            )
                        }
                    }
                }
            }
        }
    }
}

// This excerpt holds the bottom of the main screen file: the rhythm summary
// label, the bottom navigation bar and the load failure panel. It uses the
// gold colour helper declared elsewhere in the file:
//   @Composable private fun Gold: Color

@Composable
private fun RhythmSummary(
    title: String,
    value: String,
) {
    // The title is uppercased with the default locale and dimmed to 48% above the value.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = title.uppercase(),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
            lineHeight = 12.sp,
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
        )
    }
}

/**
 * One item per MainTab in enum order. Both when expressions have no else branch, so a new tab
 * needs a label and an icon here before the code compiles. Icons carry no content description; the
 * text label names each item.
 */
@Composable
private fun MainNavigationBar(
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar is at least barHeight tall. The add button's bottom padding in MainScreenContent
    // uses the same token, so the two stay aligned.
    NavigationBar(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = MainNavigationTokens.barHeight),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        MainTab.entries.forEach { value ->
            val label = stringResource(
                when (value) {
                    MainTab.HOME -> R.string.main_tab_home
                    MainTab.STATISTICS -> R.string.statistics_title
                    MainTab.PROFILE -> R.string.main_tab_profile
                },
            )
            val icon = when (value) {
                MainTab.HOME -> Icons.Rounded.Home
                MainTab.STATISTICS -> Icons.Rounded.QueryStats
                MainTab.PROFILE -> Icons.Rounded.Person
            }
            val selected = selectedTab == value
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(value) },
                icon = {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                    )
                },
                label = { Text(text = label, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Gold,
                    selectedTextColor = Gold,
                    indicatorColor = Gold.copy(alpha = 0.16f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
    }
}

/**
 * Shown only while no data has loaded. The retry button is a Gold surface with onPrimary text, and
 * the block is centred by the modifier the caller passes.
 */
@Composable
private fun LoadFailure(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = stringResource(R.string.main_load_failed),
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(Modifier.height(12.dp))
        Surface(
            onClick = onRetry,
            shape = RoundedCornerShape(16.dp),
            color = Gold,
        ) {
            Text(
                text = stringResource(R.string.main_retry),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Weighted sum of the colour channels (Rec. 709 luma coefficients).
internal fun Color.luminanceCompat(): Float = red * 0.2126f + green * 0.7152f + blue * 0.0722f

// Falls back to a fixed dark colour when the string cannot be parsed.
internal fun parseColor(value: String): Color = runCatching {
    // android.graphics.Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
    // IllegalArgumentException for anything else. runCatching turns that into the fixed fallback
    // colour.
    Color(android.graphics.Color.parseColor(value))
}.getOrDefault(Color(0xFF233247))

/**
 * Only when the default locale resolves to zh-Hans are the exact names "Cash" and "Savings"
 * replaced with fixed Chinese names. Any other name, spelling, case or language returns the input
 * unchanged.
 */
fun localizedAccountName(value: String): String {
    val languageTag = Locale.getDefault().toLanguageTag()
    val resolved = AppLanguages.resolve(languageTag)
    return if (resolved == "zh-Hans") when (value) {
        "Cash" -> "现金"
        "Savings" -> "储蓄"
        else -> value
    } else value
}

/**
 * Uses the default locale's currency format with the fraction digits that currencyFractionDigits
 * gives for the code. If any step throws, for example Currency.getInstance rejecting an
 * unrecognised code C, the result is the code, a space and the value rounded half-up to two
 * places: 12.345 gives "C 12.35".
 */
fun formatMoney(value: BigDecimal, currencyCode: String): String {
    return runCatching {
        // A fresh formatter on each call, so the currency and digit settings made below affect
        // only this result.
        val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())
        val fractionDigits = currencyFractionDigits(currencyCode)
        formatter.currency = Currency.getInstance(currencyCode)
        // Setting minimum and maximum alike always shows exactly that many digits: with 2 digits,
        // 5 prints as 5.00 in the locale's format. Extra digits are rounded with NumberFormat's
        // default half-even mode.
        formatter.minimumFractionDigits = fractionDigits
        formatter.maximumFractionDigits = fractionDigits
        formatter.format(value)
    }.getOrElse { "$currencyCode ${value.setScale(2, RoundingMode.HALF_UP)}" }
}
