/*
 * Draws the statistics tab from a StatisticsViewModel's ui state. The period chips call setPeriod
 * and the arrows call movePeriod. Tapping the range text opens one of two dialogs: a date-range
 * dialog that feeds setCustomRange, or a chooser that turns a picked week, month or year into a
 * movePeriod offset. Once the state holds a snapshot, the overview, trend and category sections
 * are drawn in componentOrder with hiddenComponents removed; otherwise a spinner or an error with
 * a retry button shows. Effects push accountingMonthStartDay and positive refreshKey values into
 * the view model, and a category tap hands the slice and the snapshot's bounds to onOpenCategory.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.StatisticsCategorySlice
import com.pridavio.monaura.core.domain.StatisticsComponentType
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.StatisticsSnapshot
import com.pridavio.monaura.core.model.TransactionKind
import java.time.Instant
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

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
    // The factory only builds a view model when none exists yet for this owner, so a different
    // repository passed later does not replace the one already held.
    val viewModel: StatisticsViewModel = viewModel(factory = StatisticsViewModel.factory(repository))
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // choosingRange opens the date-range dialog and choosingPeriod opens the week, month or year
    // chooser. Only the dialogs' own buttons and dismiss callbacks set them back to false.
    var choosingRange by remember { mutableStateOf(false) }
    var choosingPeriod by remember { mutableStateOf(false) }
    // Runs on first composition and again on each change of the start day, so the view model gets
    // the setting before any paging.
    LaunchedEffect(accountingMonthStartDay) { viewModel.setAccountingMonthStartDay(accountingMonthStartDay) }
    // A key of 0 skips the first run. Each later change to a positive key reloads, so going from 0
    // to 1 refreshes, while staying at 1 across recompositions does not.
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
            // The CUSTOM chip only opens the range dialog, and it is marked selected only when
            // state.period is already CUSTOM.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per StatisticsPeriod entry, in declaration order. The label's when is
                // used as an expression, so a new entry must get a branch there before this
                // compiles.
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
                // In CUSTOM both arrows are disabled and tapping the range text reopens the range
                // dialog instead of the chooser. In the other periods, -1 and 1 step back or
                // forward by one period.
                IconButton(onClick = { viewModel.movePeriod(-1) }, enabled = state.period != StatisticsPeriod.CUSTOM) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, stringResource(R.string.statistics_previous_period))
                }
                Row(
                    Modifier.weight(1f).contentClickable(label = stringResource(R.string.statistics_choose_period_date)) {
                        if (state.period == StatisticsPeriod.CUSTOM) choosingRange = true else choosingPeriod = true
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Both ends are shown inclusive, joined by an en dash, using the toString form
                    // of their type.
                    Text("${state.rangeStart} – ${state.rangeEndInclusive}", fontWeight = FontWeight.SemiBold)
                    ComposableSingletonsStatisticsScreen.calendarIconLambda()
                }
                IconButton(onClick = { viewModel.movePeriod(1) }, enabled = state.period != StatisticsPeriod.CUSTOM) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, stringResource(R.string.statistics_next_period))
                }
            }
            val snapshot = state.snapshot
            // A held snapshot wins over isLoading, so the spinner shows only while no snapshot
            // exists. With neither a snapshot nor loading, the message depends on
            // needsExchangeRates.
            when {
                // Sections follow componentOrder with hidden ones removed. A type listed twice is
                // drawn twice, and an empty result draws nothing below the date row.
                snapshot != null -> componentOrder.filterNot(hiddenComponents::contains).forEach { component ->
                    when (component) {
                        StatisticsComponentType.INCOME_EXPENSE_OVERVIEW -> StatisticsOverview(snapshot, state)
                        StatisticsComponentType.TREND_CHART -> StatisticsTrend(snapshot, state.period)
                        StatisticsComponentType.CATEGORY_STATISTICS -> StatisticsCategories(snapshot, onOpenCategory)
                    }
                }
                state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                else -> {
                    Text(stringResource(if (state.needsExchangeRates) R.string.statistics_missing_rates else R.string.statistics_load_failed))
                    // Retry calls the same refresh that a positive refreshKey change triggers.
                    TextButton(onClick = { viewModel.refresh() }, content = ComposableSingletonsStatisticsScreen.retryButtonLambda)
                }
            }
        }
        // Drawn after the scrolling column in the same Box, so it lies on top of the content as
        // that scrolls.
        HeaderRow(
            stringResource(R.string.statistics_title),
            listOf(HeaderAction(Icons.Rounded.CalendarMonth, stringResource(R.string.statistics_calendar), onClick = onOpenCalendar)),
            modifier = Modifier.padding(top = topPadding + 9.dp),
        )
    }
    if (choosingRange) {
        // Created inside the if, so the picker state is dropped when the dialog closes and each
        // opening starts with no selection.
        val pickerState = rememberDateRangePickerState()
        // Apply calls setCustomRange only when both ends are picked. With just a start, or nothing
        // picked, the dialog closes and the period stays as it was. The picker's UTC epoch millis
        // are passed through unconverted.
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
    // Only reachable from the range text outside CUSTOM. Every jump the chooser makes goes through
    // the view model's movePeriod.
    if (choosingPeriod) StatisticsPeriodChooser(state, viewModel::movePeriod) { choosingPeriod = false }
}

/**
 * Moves to a chosen week, month or year: the year steps, then one of its ISO weeks or months is picked
 * (a year is taken as it stands), and the view moves by the periods between the shown start and that.
 */
@Composable
private fun StatisticsPeriodChooser(state: StatisticsUiState, onMove: (Int) -> Unit, onDismiss: () -> Unit) {
    val period = state.period
    // A week is named by its ISO week number and week-based year, so late December may be next year's week 1.
    val (shownIndex, shownYear) =
        if (period == StatisticsPeriod.WEEK) statisticsWeekLabel(state.rangeStart) else state.rangeStart.monthValue to state.rangeStart.year
    // Starts at the shown year each time the dialog opens, because dismissing it removes it from
    // composition. Stepping the year only changes the grid, not the view.
    var year by remember { mutableIntStateOf(shownYear) }
    // Every pick closes the dialog, but the view moves only when statisticsPeriodDate returns a
    // date. For example, showing March and picking May of the same year passes the number of
    // months between them, two, to onMove.
    val choose = { index: Int ->
        statisticsPeriodDate(period, year, index)?.let { onMove(statisticsPeriodJumpOffset(period, state.rangeStart, it)) }
        onDismiss()
    }
    // For YEAR the dialog shows no cells, and Apply calls choose(1) so statisticsPeriodDate
    // receives the stepped year. The other periods show no Apply button and choose by tapping a
    // cell.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    when (period) {
                        StatisticsPeriod.WEEK -> R.string.statistics_week_choice
                        StatisticsPeriod.MONTH -> R.string.statistics_select_month
                        else -> R.string.statistics_choose_period_date
                    },
                ),
            )
        },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { year-- }) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, stringResource(R.string.statistics_previous_year))
                    }
                    Text("$year", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    IconButton(onClick = { year++ }) {
                        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, stringResource(R.string.statistics_next_year))
                    }
                }
                // Only WEEK and MONTH get a grid: weeks run from 1 up to statisticsWeekCount(year)
                // and months from 1 to 12. YEAR and CUSTOM get 0 cells.
                val count = when (period) {
                    StatisticsPeriod.WEEK -> statisticsWeekCount(year)
                    StatisticsPeriod.MONTH -> 12
                    else -> 0
                }
                FlowRow {
                    (1..count).forEach { index ->
                        val shown = year == shownYear && index == shownIndex
                        // The shown period's cell is highlighted only while the stepped year
                        // equals shownYear. So a week 1 that belongs to the next week-based year
                        // is marked under that year, not under the calendar year of its start.
                        // Month cells use the default locale's short month names.
                        Text(
                            if (period == StatisticsPeriod.MONTH) Month.of(index).getDisplayName(TextStyle.SHORT, Locale.getDefault()) else "$index",
                            Modifier.contentClickable { choose(index) }.padding(horizontal = 10.dp, vertical = 8.dp),
                            color = if (shown) Gold else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (shown) FontWeight.SemiBold else null,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (period == StatisticsPeriod.YEAR) TextButton(onClick = { choose(1) }, content = ComposableSingletonsStatisticsScreen.applyButtonLambda)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsStatisticsScreen.cancelButtonLambda) },
    )
}

/**
 * Shows the totals for the snapshot's range in its single currency. A notice in the error colour
 * appears whenever unsupportedCurrencyRecordCount is above 0.
 */
@Composable
private fun StatisticsOverview(snapshot: StatisticsSnapshot, state: StatisticsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(R.string.statistics_overview), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        StatisticsLine(R.string.statistics_total_income, formatMoney(snapshot.income, snapshot.currencyCode))
        StatisticsLine(R.string.statistics_total_expense, formatMoney(snapshot.expense, snapshot.currencyCode))
        StatisticsLine(R.string.statistics_net, formatMoney(snapshot.netChange, snapshot.currencyCode))
        // The previous period's expense arrives after the snapshot; until then no comparison shows.
        state.previousExpense?.let {
            // Shows the previous period's expense on its own, in the snapshot's currency; no
            // difference is computed here.
            StatisticsLine(R.string.statistics_previous_period_comparison, formatMoney(it, snapshot.currencyCode))
        }
        if (snapshot.unsupportedCurrencyRecordCount > 0) {
            Text(stringResource(R.string.statistics_currency_scope_notice), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

/**
 * The label takes the free width and the value follows it at the right. label is a string resource
 * id, and internal visibility lets other screens in the module use this row.
 */
@Composable
internal fun StatisticsLine(label: Int, value: String) {
    Row {
        Text(stringResource(label), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Emits its title and rows straight into the caller's Column, so each one gets that column's
 * spacing like a separate item.
 */
@Composable
private fun StatisticsCategories(
    snapshot: StatisticsSnapshot,
    onOpenCategory: (StatisticsCategorySlice, Instant, Instant) -> Unit,
) {
    Text(stringResource(R.string.statistics_category_breakdown), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    // Only expense slices show, largest first: amounts 30, 120 and 45 list as 120, 45, 30. Income
    // slices are never listed, and equal amounts keep their snapshot order because
    // sortedByDescending is stable.
    val slices = snapshot.categorySlices.filter { it.kind == TransactionKind.EXPENSE }.sortedByDescending { it.amount }
    // An empty list shows a note in place of rows, and the forEach below then draws nothing.
    if (slices.isEmpty()) {
        Text(stringResource(R.string.statistics_no_category_data), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    slices.forEach { slice ->
        Row(
            Modifier
                .fillMaxWidth()
                .contentClickable(label = stringResource(R.string.statistics_open_category)) {
                    // Passes the snapshot's start-inclusive and end-exclusive Instants, not the ui
                    // state's inclusive end date.
                    onOpenCategory(slice, snapshot.startInclusive, snapshot.endExclusive)
                }
                .padding(vertical = 10.dp),
        ) {
            // A blank name, including one made only of spaces, shows the uncategorized label.
            Text(slice.name.ifBlank { stringResource(R.string.statistics_uncategorized) }, Modifier.weight(1f))
            Text(formatMoney(slice.amount, snapshot.currencyCode), fontWeight = FontWeight.SemiBold)
        }
    }
}
