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
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.MainAccount
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import androidx.annotation.StringRes
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.TextUnit
import com.pridavio.monaura.core.designsystem.FinanceAmount

/**
 * Hosts the main screen's tab and selection state and passes it, with every callback, into
 * MainScreenContent inside a pull-to-refresh container. Tab choice and the last applied external
 * request are saved across recreation. The pending selection is kept only in memory.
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
    // Starts on HOME and is restored from saved state after configuration change or process
    // recreation, so a tab the user picked survives rotation.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    // Saving the applied request number matters. After recreation the effect runs again with the
    // same externalTabRequest, and because the stored number already equals it, the user's later
    // manual tab choice is not overwritten. For example, once request 3 is applied, a rerun with 3
    // fails the 3 > 3 check.
    var appliedTabRequest by rememberSaveable { mutableStateOf(0) }
    // An external tab request is applied once per request number.
    LaunchedEffect(externalTabRequest) {
        // Only a strictly larger number is applied. The default 0 never changes the tab, and a
        // number at or below the last applied one is ignored.
        if (externalTabRequest > appliedTabRequest) {
            selectedTab = externalTab
            appliedTabRequest = externalTabRequest
        }
    }
    // Held with remember rather than rememberSaveable, so it resets to null when the activity is
    // recreated.
    var pendingSelection by remember { mutableStateOf<String?>(null) }
    // One holder is shared downward so that keyed children can keep their saved state while they
    // are off screen.
    val holder = rememberSaveableStateHolder()
    val topInsetDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Resolved here because stringResource must run in composition; the child receives a plain
    // string.
    val addTransactionLabel = stringResource(R.string.main_add_transaction)
    // The pull indicator only shows for reloads after content was visible.
    val isPullRefreshing = uiState.isLoading &&
        uiState.snapshot != MainSnapshot.Empty
    // A pull gesture calls the same onRetry that is passed down for error retries.
    PullToRefreshBox(
        isRefreshing = isPullRefreshing,
        onRefresh = onRetry,
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // All state stays owned here. The child gets current values plus setter lambdas, so it
        // never holds its own copy of the tab or the selection.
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

/**
 * Shows the home overview stack: a stage area that switches between budgets and accounts by
 * filter, the filter row, an optional rates notice, the overview pager, and a three-month history
 * header with a View all target. The filter lives in a caller-owned MutableState and is also
 * written to the given preferences on change.
 */
@Composable
internal fun HomeOverviewContent(
    holder: SaveableStateHolder,
    selectedFilterState: MutableState<AccountFilter>,
    preferences: SharedPreferences,
    snapshot: com.pridavio.monaura.core.domain.MainSnapshot,
    accounts: List<MainAccount>,
    onBudgetsClick: () -> Unit,
    onAccountClick: (String?) -> Unit,
    onViewAllClick: () -> Unit,
    onRetryBudget: () -> Unit,
    onBudgetItemClick: (String) -> Unit,
    onStageSelected: (String?) -> Unit,
) {
    // Delegating to the caller's MutableState means a write here updates state owned by the
    // caller.
    var selectedFilter by selectedFilterState
    Column {
        // Each filter keeps its own saved stage state.
        holder.SaveableStateProvider(
            selectedFilter.name,
        ) {
            if (selectedFilter == AccountFilter.BUDGET) {
                // Remembered against both callbacks so the lambda keeps its identity across
                // recompositions. A null id opens the budgets list; a non-null id opens that
                // budget item.
                val selectBudget = remember(onBudgetsClick, onBudgetItemClick) {
                    { id: String? -> id?.let(onBudgetItemClick) ?: onBudgetsClick() }
                }
                SpatialBudgetStage(snapshot.budgetCards, selectBudget, onStageSelected)
            } else {
                // Picks the empty-state title by filter. Any filter value other than CREDIT or
                // ASSET gets the generic no-accounts text.
                val emptyRes = when (selectedFilter) {
                    AccountFilter.CREDIT -> R.string.main_no_credit_accounts
                    AccountFilter.ASSET -> R.string.main_no_asset_accounts
                    else -> R.string.main_no_accounts
                }
                SpatialAccountStage(
                    accounts = accounts,
                    onOpen = onAccountClick,
                    onFocus = onStageSelected,
                    emptyTitle = stringResource(emptyRes),
                )
            }
        }
        // A tap updates the shared state, then stores the enum name lowercased under
        // "accountFilter" with apply, which writes asynchronously. For example, CREDIT is stored
        // as "credit".
        AccountFilterRow(
            selected = selectedFilter,
            onSelected = {
                selectedFilter = it
                preferences.edit().putString("accountFilter", it.name.lowercase()).apply()
            },
        )
        Spacer(Modifier.height(2.dp))
        // The notice and its spacing appear only when net worth could not be computed.
        if (!snapshot.netWorthAvailable) {
            RatesUnavailableNotice()
            Spacer(Modifier.height(12.dp))
        }
        // A null account id is passed for the pager's account action. The lambda is remembered
        // against onAccountClick to keep it stable.
        val openDefaultAccount = remember(onAccountClick) { { onAccountClick(null) } }
        HomeOverviewPager(snapshot, openDefaultAccount, onBudgetsClick, onRetryBudget)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title text comes from the history feature's resources, not this module's.
            Text(
                stringResource(com.pridavio.monaura.feature.history.R.string.history_last_three_months),
                Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Minimum 44dp in both directions gives the short View all text a larger touch target.
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .widthIn(min = 44.dp)
                    .contentClickable(
                        role = Role.Button,
                        onClick = onViewAllClick,
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(stringResource(R.string.main_view_all), color = Gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Draws the asset card: net worth, asset and credit-debt amounts, an optional signed change
 * percentage, and a filled trend line. A top-end button masks or unmasks the amounts. The masked
 * flag is read from private SharedPreferences once per preferences instance and written back on
 * each toggle. The card's measured height is reported through onContentHeightChanged.
 */
@Composable
internal fun AssetOverview(
    snapshot: MainSnapshot,
    modifier: Modifier,
    onOpenAccounts: () -> Unit,
    onContentHeightChanged: (Int) -> Unit
) {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("monaura-home", Context.MODE_PRIVATE) }
    // Read once and then driven in memory. The toggle below updates both this state and the stored
    // boolean, so the two stay in step.
    val hidden = remember(preferences) { mutableStateOf(preferences.getBoolean("assetAmountsHidden", false)) }

    // Every amount on the card goes through assetAmountText with the same hidden state and that
    // value's availability flag.
    fun amount(value: BigDecimal, available: Boolean): String =
        assetAmountText(snapshot, hidden, value, available)

    // Recomputed only when the trend list changes, not on every recomposition.
    val presentation = remember(snapshot.assetTrend) { calculateTrendPresentation(snapshot.assetTrend) }
    // Despite its name, this colour is Gold unless the trend is FALLING. It tints the percentage
    // text, the line and the fill.
    val negative = if (presentation.direction == TrendDirection.FALLING) {
        MonauraSemanticColors.negative
    } else {
        Gold
    }
    // At least two points are needed: with one point, lastIndex is 0, and the x formula below
    // would divide by zero.
    val showTrend = presentation.normalizedY.size > 1
    // Uses a percent formatter fixed at one fraction digit, which scales by 100. Magnitudes under
    // 0.0005 get no sign. Others get "+" or the Unicode minus "−" ahead of the absolute value. For
    // example, 0.0234 in an English locale becomes "+2.3%".
    val percentageText = presentation.percentage?.let { value ->
        val nf = NumberFormat.getPercentInstance(Locale.getDefault())
        nf.minimumFractionDigits = 1
        nf.maximumFractionDigits = 1
        (if (value.abs() < BigDecimal("0.0005")) "" else if (value.signum() > 0) "+" else "−") +
            nf.format(value.abs())
    }
    val changeDescription = stringResource(R.string.main_three_month_change)
    Box(modifier = Modifier.fillMaxWidth()) {
        // The caller's modifier comes first. Because onSizeChanged sits before padding, the
        // reported pixel height includes the inset padding.
        Column(
            modifier = modifier
                .contentClickable(onClick = onOpenAccounts, role = Role.Button)
                .testTag("home.metric.assets")
                .wrapContentHeight(Alignment.Top)
                .onSizeChanged { onContentHeightChanged(it.height) }
                .padding(MonauraPageTokens.homeOverviewInset),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The 44dp end padding keeps the large net-worth figure clear of the 44dp visibility
            // button overlaid at the top end.
            HomeOverviewMetric(
                stringResource(R.string.main_net_worth),
                amount(snapshot.netWorth, snapshot.netWorthAvailable),
                Modifier.fillMaxWidth().padding(end = 44.dp),
                34.sp,
                39.sp,
                FontWeight.Bold
            )
            val assets = amount(snapshot.assetBalance, snapshot.assetBalanceAvailable)
            val debt = amount(snapshot.creditDebt, snapshot.creditDebtAvailable)
            // At 1.5× font scale or more, the two amounts stack vertically; below that, they share
            // one row with equal weights.
            val fontScale = LocalDensity.current.fontScale
            if (fontScale >= 1.5f) {
                HomeOverviewMetric(stringResource(R.string.main_asset_accounts), assets)
                HomeOverviewMetric(stringResource(R.string.main_credit_debt), debt)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    HomeOverviewMetric(stringResource(R.string.main_asset_accounts), assets, Modifier.weight(1f))
                    HomeOverviewMetric(stringResource(R.string.main_credit_debt), debt, Modifier.weight(1f))
                }
            }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                // The percentage is shown only together with a drawable trend. Without a trend, a
                // trend-unavailable label is shown instead. With a trend but no percentage,
                // nothing appears above the chart.
                if (percentageText != null && showTrend) {
                    // When masked, semantics are cleared and replaced, so accessibility services
                    // read the dots rather than the real percentage.
                    val valueText = if (hidden.value) "••••" else percentageText
                    val stateText = stringResource(if (hidden.value) R.string.earnings_hide else R.string.earnings_show)
                    Text(
                        valueText,
                        Modifier.testTag("home.asset.change").clearAndSetSemantics {
                            contentDescription = "$changeDescription，$valueText"
                            stateDescription = stateText
                        },
                        color = if (hidden.value) MaterialTheme.colorScheme.onSurfaceVariant else negative,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                } else if (!showTrend) {
                    HomeOverviewLabel(stringResource(R.string.main_trend_unavailable))
                }
                // The canvas keeps its fixed height even when nothing is drawn, so the card's
                // height does not jump between trend and no trend.
                Canvas(Modifier.fillMaxWidth().height(MonauraPageTokens.homeTrendHeight)) {
                    if (showTrend) {
                        val path = Path()
                        val inset = 2.dp.toPx()
                        presentation.normalizedY.forEachIndexed { index, value ->
                            val x = inset + (size.width - 2f * inset) * index / presentation.normalizedY.lastIndex.toFloat()
                            // Canvas y grows downward, so for values in 0..1 a value of 0 lands at
                            // the top inset and 1 at the bottom inset.
                            val y = inset + value.toFloat() * (size.height - 2f * inset)
                            if (index == 0) {
                                path.moveTo(x, y)
                            } else {
                                path.lineTo(x, y)
                            }
                        }
                        // Copies the line, drops to the bottom-right corner, crosses to the
                        // bottom-left, and closes back to the first point, giving the area under
                        // the line.
                        val area = Path().apply {
                            addPath(path)
                            lineTo(size.width - inset, size.height)
                            lineTo(inset, size.height)
                            close()
                        }
                        // The fill is drawn before the stroke so that the line sits on top of the
                        // fading gradient.
                        drawPath(area, brush = Brush.verticalGradient(listOf(negative.copy(alpha = .13f), Color.Transparent)))
                        drawPath(path, negative, style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
            }
        }
        // Flips the flag and persists it immediately, so the next read of the same preferences key
        // starts in the new state.
        IconButton(onClick = { hidden.value = !hidden.value; preferences.edit().putBoolean("assetAmountsHidden", hidden.value).apply() }, modifier = Modifier.align(Alignment.TopEnd).padding(end = 4.dp).size(44.dp).testTag("home.asset.visibility")) {
            // The description names the action a tap performs, so while masked it carries the show
            // string.
            Icon(if (hidden.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, stringResource(if (hidden.value) R.string.earnings_show else R.string.earnings_hide), Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Stacks a small label above an amount. The same size is passed as both fontSize and minFontSize,
 * with no line limit, and the defaults suit secondary figures.
 */
@Composable
internal fun HomeOverviewMetric(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    amountSize: TextUnit = 15.sp,
    amountLineHeight: TextUnit = 17.sp,
    weight: FontWeight = FontWeight.SemiBold,
) {
    Column(modifier = modifier) {
        HomeOverviewLabel(title)
        FinanceAmount(
            text = value,
            fontSize = amountSize,
            fontWeight = weight,
            maxLines = Int.MAX_VALUE,
            minFontSize = amountSize,
            lineHeight = amountLineHeight,
        )
    }
}

/**
 * Shared small caption style at 11sp on a 13sp line; colour and weight can be overridden.
 */
@Composable
internal fun HomeOverviewLabel(
    text: String,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    weight: FontWeight = FontWeight.Medium,
) {
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontWeight = weight,
        lineHeight = 13.sp,
    )
}

/**
 * Shows a coloured dot and label above a count. The dot uses the given tint only when count is
 * above zero; otherwise it falls back to the neutral variant colour.
 */
@Composable
internal fun BudgetOverviewMetric(
    @StringRes labelRes: Int,
    count: Int,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(
                        color = if (count > 0) tint else MaterialTheme.colorScheme.onSurfaceVariant,
                        shape = CircleShape,
                    ),
            )
            HomeOverviewLabel(stringResource(labelRes))
        }
        // Formatted with the default locale's integer grouping, e.g. 1234 shows as "1,234" in
        // English.
        Text(
            text = NumberFormat.getIntegerInstance().format(count),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
