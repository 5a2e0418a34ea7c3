/*
 * Renders a scrollable screen with a month grid, the selected day's totals and transactions, and
 * confirm dialogs for deleting a transaction or marking it refunded or reimbursed. The route
 * builds StatisticsCalendarViewModel through its factory with the parsed deep-link date, then
 * reads its uiState and forwards month moves, day selection, retries and mutations to it. A
 * transaction action is held in local pending state until the user confirms, and only then reaches
 * delete or updateStatus. Daily points from the snapshot drive both the grid highlights and the
 * selected day's totals.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.model.TransactionStatus
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * The statistics calendar (CALENDAR layer): a month grid, the chosen day's transactions, delete and
 * refund or reimburse. initialDate is an ISO date string from the deep link; an unreadable one opens
 * today.
 */
@Composable
fun StatisticsCalendarRoute(
    statisticsRepository: StatisticsRepository,
    historyRepository: TransactionHistoryRepository,
    accountRepository: AccountRepository,
    initialDate: String?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory is used only when the view model is first created; an initialDate that
    // LocalDate.parse rejects becomes null, so the view model picks the starting day.
    val viewModel: StatisticsCalendarViewModel = viewModel(
        factory = StatisticsCalendarViewModel.factory(
            statisticsRepository,
            historyRepository,
            accountRepository,
            initialDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        ),
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The pending action: the transaction and the status to set, or null status for delete.
    var pending by remember { mutableStateOf<Pair<TransactionHistoryItem, TransactionStatus?>?>(null) }
    // The default locale at composition time names the month in the header.
    val locale = Locale.getDefault()
    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, stringResource(R.string.statistics_back)) }
            Text(stringResource(R.string.statistics_calendar), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // moveMonth takes a signed step: -1 goes back one month and 1 goes forward one.
            IconButton(onClick = { viewModel.moveMonth(-1) }) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, stringResource(R.string.statistics_previous_month))
            }
            Text(
                "${state.month.month.getDisplayName(TextStyle.FULL, locale)} ${state.month.year}",
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = { viewModel.moveMonth(1) }) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, stringResource(R.string.statistics_next_month))
            }
        }
        // Indexed by date for lookup from each cell; with no snapshot the map is empty, so no day
        // is highlighted and no totals show, and if two points share a date the later one wins.
        val points = state.snapshot?.dailyPoints.orEmpty().associateBy { it.date }
        // Weeks start on Monday; leading blanks fill the days before the 1st.
        val lead = state.month.atDay(1).dayOfWeek.value - 1
        // For example a 31-day month whose 1st is a Sunday gets lead 7 - 1 = 6, so 37 cells, which
        // chunk into five full weeks and a last week of 2.
        val cells = List(lead) { null } + (1..state.month.lengthOfMonth()).map(state.month::atDay)
        // The last week can be shorter than 7; getOrNull pads it with empty boxes so every row
        // keeps seven equal columns.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                (0 until 7).forEach { index ->
                    val date = week.getOrNull(index)
                    // Weight plus aspect ratio 1 makes each cell a square one seventh of the row
                    // width.
                    Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                        if (date != null) {
                            val selected = date == state.selectedDate
                            val point = points[date]
                            // A date whose point has both income and expense at zero is not marked
                            // active, the same as a date with no point.
                            val active = point != null && (point.income.signum() != 0 || point.expense.signum() != 0)
                            Text(
                                date.dayOfMonth.toString(),
                                Modifier
                                    .background(if (selected) Gold else MaterialTheme.colorScheme.background, CircleShape)
                                    .contentClickable(label = stringResource(R.string.statistics_calendar_day_accessibility)) {
                                        viewModel.selectDay(date)
                                    }
                                    .padding(8.dp),
                                color = when {
                                    // Selection wins over activity, so a selected active day uses
                                    // the on-primary color on the gold background.
                                    selected -> MaterialTheme.colorScheme.onPrimary
                                    active -> Gold
                                    else -> MaterialTheme.colorScheme.onBackground
                                },
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
        // Shown whenever the view model flags missing exchange rates, above the selected day's
        // totals.
        if (state.needsExchangeRates) Text(stringResource(R.string.statistics_missing_rates), color = MaterialTheme.colorScheme.error)
        // Totals appear only when the selected date has a daily point in the current snapshot.
        points[state.selectedDate]?.let { point ->
            val code = state.snapshot?.currencyCode.orEmpty()
            Text(stringResource(R.string.calendar_day_income) + " " + formatMoney(point.income, code))
            Text(stringResource(R.string.calendar_day_expense) + " " + formatMoney(point.expense, code))
        }
        when {
            // Checked in order: loading hides any error, an error hides the list, and only then
            // does an empty list show the empty title.
            state.dayLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            state.dayError -> TextButton(onClick = { viewModel.loadSelectedDay() }, content = ComposableSingletonsStatisticsScreen.retryButtonLambda)
            state.dayTransactions.isEmpty() -> Text(stringResource(R.string.calendar_day_empty_title), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> {
                // The heading count comes from state.dayCount, not from the size of the list
                // rendered below.
                Text(stringResource(R.string.calendar_day_count, state.dayCount), fontWeight = FontWeight.SemiBold)
                state.dayTransactions.forEach { item ->
                    Column(Modifier.fillMaxWidth()) {
                        Row {
                            // Falls back to the note when the transaction has no category name.
                            Text(item.categoryName ?: item.note, Modifier.weight(1f))
                            Text(formatMoney(item.amount, item.currencyCode), fontWeight = FontWeight.SemiBold)
                        }
                        Row {
                            // These buttons only set pending; nothing changes until the confirm
                            // dialog's button is pressed.
                            TextButton(onClick = { pending = item to null }) { Text(stringResource(R.string.calendar_delete)) }
                            TextButton(onClick = { pending = item to TransactionStatus.REFUNDED }) { Text(stringResource(R.string.calendar_refund)) }
                            TextButton(onClick = { pending = item to TransactionStatus.REIMBURSED }) { Text(stringResource(R.string.calendar_reimburse)) }
                        }
                    }
                }
            }
        }
    }
    // The dialog text follows the status: null means delete, REFUNDED means refund, and any other
    // status gets the reimburse text. Confirm calls delete or updateStatus and then clears
    // pending, closing the dialog; dismiss and cancel only clear it.
    pending?.let { (item, status) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            text = {
                Text(
                    stringResource(
                        when (status) {
                            null -> R.string.calendar_confirm_delete
                            TransactionStatus.REFUNDED -> R.string.calendar_confirm_refund
                            else -> R.string.calendar_confirm_reimburse
                        },
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (status == null) viewModel.delete(item) else viewModel.updateStatus(item, status)
                    pending = null
                }) { Text(stringResource(R.string.calendar_confirm)) }
            },
            dismissButton = { TextButton(onClick = { pending = null }, content = ComposableSingletonsStatisticsScreen.cancelButtonLambda) },
        )
    }
    // Shown whenever the view model reports a failed mutation, apart from the pending dialog, and
    // closed only through dismissMutationError.
    if (state.mutationError) {
        AlertDialog(
            onDismissRequest = viewModel::dismissMutationError,
            text = { Text(stringResource(R.string.calendar_action_failed)) },
            confirmButton = { TextButton(onClick = viewModel::dismissMutationError) { Text(stringResource(R.string.calendar_confirm)) } },
        )
    }
}
