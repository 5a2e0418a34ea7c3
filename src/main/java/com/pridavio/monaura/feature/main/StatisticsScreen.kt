package com.pridavio.monaura.feature.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.StatisticsCategorySlice
import com.pridavio.monaura.core.domain.StatisticsComponentType
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.StatisticsSnapshot
import com.pridavio.monaura.core.model.TransactionKind
import java.time.Instant

// Statistics tab: period choice and paging, then the visible components in the user's order.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StatisticsRoute(
    repository: StatisticsRepository,
    refreshKey: Int,
    componentOrder: List<StatisticsComponentType>,
    hiddenComponents: Set<StatisticsComponentType>,
    accountingMonthStartDay: Int,
    topPadding: Dp,
    onOpenCalendar: () -> Unit,
    onOpenCategory: (StatisticsCategorySlice, Instant, Instant) -> Unit,
) {
    val viewModel: StatisticsViewModel = viewModel(factory = StatisticsViewModel.factory(repository))
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var choosingRange by remember { mutableStateOf(false) }
    LaunchedEffect(accountingMonthStartDay) { viewModel.setAccountingMonthStartDay(accountingMonthStartDay) }
    LaunchedEffect(refreshKey) { if (refreshKey > 0) viewModel.refresh() }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = topPadding + 53.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = MainNavigationTokens.contentPadding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatisticsPeriod.entries.forEach { period ->
                    FilterChip(
                        selected = state.period == period,
                        onClick = { if (period == StatisticsPeriod.CUSTOM) choosingRange = true else viewModel.setPeriod(period) },
                        label = {
                            Text(
                                stringResource(
                                    when (period) {
                                        StatisticsPeriod.WEEK -> R.string.statistics_period_week
                                        StatisticsPeriod.MONTH -> R.string.statistics_period_month
                                        StatisticsPeriod.YEAR -> R.string.statistics_period_year
                                        StatisticsPeriod.CUSTOM -> R.string.statistics_period_custom
                                    },
                                ),
                            )
                        },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewModel.movePeriod(-1) }, enabled = state.period != StatisticsPeriod.CUSTOM) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, stringResource(R.string.statistics_previous_period))
                }
                Text(
                    "${state.rangeStart} – ${state.rangeEndInclusive}",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(onClick = { viewModel.movePeriod(1) }, enabled = state.period != StatisticsPeriod.CUSTOM) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, stringResource(R.string.statistics_next_period))
                }
            }
            val snapshot = state.snapshot
            when {
                snapshot != null -> componentOrder.filterNot(hiddenComponents::contains).forEach { component ->
                    when (component) {
                        StatisticsComponentType.INCOME_EXPENSE_OVERVIEW -> StatisticsOverview(snapshot, state)
                        StatisticsComponentType.TREND_CHART -> StatisticsTrend(snapshot)
                        StatisticsComponentType.CATEGORY_STATISTICS -> StatisticsCategories(snapshot, onOpenCategory)
                    }
                }
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                else -> {
                    Text(stringResource(if (state.needsExchangeRates) R.string.statistics_missing_rates else R.string.statistics_load_failed))
                    TextButton(onClick = { viewModel.refresh() }, content = ComposableSingletonsStatisticsScreen.retryButtonLambda)
                }
            }
        }
        HeaderRow(
            stringResource(R.string.statistics_title),
            listOf(HeaderAction(Icons.Rounded.CalendarMonth, stringResource(R.string.statistics_calendar), onClick = onOpenCalendar)),
            modifier = Modifier.padding(top = topPadding + 9.dp),
        )
    }
    if (choosingRange) {
        val pickerState = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { choosingRange = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val start = pickerState.selectedStartDateMillis
                        val end = pickerState.selectedEndDateMillis
                        if (start != null && end != null) viewModel.setCustomRange(start, end)
                        choosingRange = false
                    },
                    content = ComposableSingletonsStatisticsScreen.applyButtonLambda,
                )
            },
            dismissButton = { TextButton(onClick = { choosingRange = false }, content = ComposableSingletonsStatisticsScreen.cancelButtonLambda) },
        ) {
            DateRangePicker(pickerState, title = ComposableSingletonsStatisticsScreen.selectDateRangeLambda, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatisticsOverview(snapshot: StatisticsSnapshot, state: StatisticsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.statistics_overview), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        StatisticsLine(R.string.statistics_total_income, formatMoney(snapshot.income, snapshot.currencyCode))
        StatisticsLine(R.string.statistics_total_expense, formatMoney(snapshot.expense, snapshot.currencyCode))
        StatisticsLine(R.string.statistics_net, formatMoney(snapshot.netChange, snapshot.currencyCode))
        // The previous period's expense arrives after the snapshot; until then no comparison shows.
        state.previousExpense?.let {
            StatisticsLine(R.string.statistics_previous_period_comparison, formatMoney(it, snapshot.currencyCode))
        }
        if (snapshot.unsupportedCurrencyRecordCount > 0) {
            Text(stringResource(R.string.statistics_currency_scope_notice), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

@Composable
private fun StatisticsLine(label: Int, value: String) {
    Row {
        Text(stringResource(label), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun StatisticsTrend(snapshot: StatisticsSnapshot) {
    val gold = Gold
    val positive = MonauraSemanticColors.positiveAmount
    Text(stringResource(R.string.statistics_trend), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    if (snapshot.dailyPoints.isEmpty()) {
        Text(stringResource(R.string.statistics_no_period_data), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Expense bars grow up and income bars down from the middle line, both against the largest day.
    val max = snapshot.dailyPoints.maxOf { maxOf(it.income, it.expense) }.toFloat().takeIf { it > 0f } ?: 1f
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        val slot = size.width / snapshot.dailyPoints.size
        val middle = size.height / 2f
        snapshot.dailyPoints.forEachIndexed { index, point ->
            val x = slot * index + slot * 0.2f
            val expense = point.expense.toFloat() / max * middle
            val income = point.income.toFloat() / max * middle
            drawRect(gold, topLeft = androidx.compose.ui.geometry.Offset(x, middle - expense), size = androidx.compose.ui.geometry.Size(slot * 0.6f, expense))
            drawRect(positive, topLeft = androidx.compose.ui.geometry.Offset(x, middle), size = androidx.compose.ui.geometry.Size(slot * 0.6f, income))
        }
    }
}

@Composable
private fun StatisticsCategories(
    snapshot: StatisticsSnapshot,
    onOpenCategory: (StatisticsCategorySlice, Instant, Instant) -> Unit,
) {
    Text(stringResource(R.string.statistics_category_breakdown), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    val slices = snapshot.categorySlices.filter { it.kind == TransactionKind.EXPENSE }.sortedByDescending { it.amount }
    if (slices.isEmpty()) {
        Text(stringResource(R.string.statistics_no_category_data), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    slices.forEach { slice ->
        Row(
            Modifier
                .fillMaxWidth()
                .contentClickable(label = stringResource(R.string.statistics_open_category)) {
                    onOpenCategory(slice, snapshot.startInclusive, snapshot.endExclusive)
                }
                .padding(vertical = 10.dp),
        ) {
            Text(slice.name.ifBlank { stringResource(R.string.statistics_uncategorized) }, Modifier.weight(1f))
            Text(formatMoney(slice.amount, snapshot.currencyCode), fontWeight = FontWeight.SemiBold)
        }
    }
}
