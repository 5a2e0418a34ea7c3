package com.pridavio.monaura.feature.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraPageTransition
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import com.pridavio.monaura.core.domain.MainAccount
import com.pridavio.monaura.feature.main.AccountStackPreview
import java.math.BigDecimal

private const val OnboardingSteps = 4

private val Highlights = listOf(
    Highlight(Icons.Rounded.Bolt, R.string.faster_daily_entry, R.string.faster_daily_entry_detail),
    Highlight(Icons.Rounded.QueryStats, R.string.focused_statistics, R.string.focused_statistics_detail),
    Highlight(Icons.Rounded.Savings, R.string.complete_budgets, R.string.complete_budgets_detail),
    Highlight(Icons.Rounded.Payments, R.string.money_made_visible, R.string.money_visualization),
)

private val Overview = listOf(
    OverviewFeature(Icons.Rounded.AccountBalanceWallet, R.string.overview_accounts, listOf(R.string.overview_transactions, R.string.overview_transfer)),
    OverviewFeature(
        Icons.Rounded.QueryStats, R.string.statistics,
        listOf(R.string.overview_income, R.string.overview_expense, R.string.overview_category_breakdown, R.string.overview_income_expense_trend, R.string.overview_asset_trend),
    ),
    OverviewFeature(Icons.Rounded.Savings, R.string.overview_budget, listOf(R.string.overview_budget_detail)),
    OverviewFeature(Icons.Rounded.Payments, R.string.overview_money, listOf(R.string.overview_banknotes, R.string.overview_coins, R.string.customize_money)),
    OverviewFeature(
        Icons.Rounded.MoreHoriz, R.string.and_more,
        listOf(R.string.more_accounts_categories, R.string.more_receipt, R.string.more_privacy, R.string.overview_password_protection, R.string.overview_backup, R.string.overview_export_data),
    ),
)

// Moves one step forward; the last step completes onboarding instead.
internal fun advance(onComplete: () -> Unit, step: MutableIntState, movingBack: MutableState<Boolean>) {
    if (step.intValue >= OnboardingSteps - 1) {
        onComplete()
    } else {
        movingBack.value = false
        step.intValue += 1
    }
}

// Moves one step back; the first step stays.
internal fun goBack(step: MutableIntState, movingBack: MutableState<Boolean>) {
    if (step.intValue > 0) {
        movingBack.value = true
        step.intValue -= 1
    }
}

/** First-start pager: typing demo, account stack demo, highlights and overview; the last step calls onComplete. */
@Composable
fun OnboardingScreen(onComplete: () -> Unit, modifier: Modifier = Modifier) {
    val step = rememberSaveable { mutableIntStateOf(0) }
    val movingBack = rememberSaveable { mutableStateOf(false) }
    BackHandler(enabled = step.intValue > 0) { goBack(step, movingBack) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.step_progress, step.intValue + 1, OnboardingSteps),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        MonauraPageTransition(
            targetState = step.intValue,
            modifier = Modifier.weight(1f),
            depth = { it },
        ) { page ->
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                when (page) {
                    0 -> TypingPage()
                    1 -> AccountDemoPage()
                    2 -> HighlightList()
                    else -> OverviewPage()
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (step.intValue > 0) {
                TextButton(onClick = { goBack(step, movingBack) }) { Text(stringResource(R.string.back)) }
            }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                Button(onClick = { advance(onComplete, step, movingBack) }) {
                    Text(stringResource(if (step.intValue == OnboardingSteps - 1) R.string.get_started else R.string.next))
                }
            }
        }
    }
}

/** Shown once after an update; onDismiss marks it read. */
@Composable
fun WhatsNewScreen(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Title(R.string.whats_new_headline, R.string.whats_new_subtitle)
            HighlightList()
        }
        Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.start_exploring))
        }
    }
}

@Composable
private fun Title(title: Int, subtitle: Int) {
    Text(stringResource(title), fontSize = 28.sp, fontWeight = FontWeight.Bold)
    Text(stringResource(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun TypingPage() {
    val reduceMotion = rememberMonauraReducedMotion()
    val text = remember { mutableStateOf("") }
    val cursor = remember { mutableStateOf(true) }
    LaunchedEffect(reduceMotion) { typeMoneyLoop(reduceMotion, text) }
    LaunchedEffect(Unit) { blinkCursorLoop(cursor) }
    Title(R.string.faster_daily_entry, R.string.welcome_subtitle)
    Text(
        text.value + if (cursor.value) "|" else " ",
        fontSize = 44.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
    )
    Text(stringResource(R.string.faster_daily_entry_detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun AccountDemoPage() {
    val reduceMotion = rememberMonauraReducedMotion()
    val accounts = listOf(
        DemoAccount("demo-cash", stringResource(R.string.demo_cash), "asset", "#2E7D5B", "1280.00"),
        DemoAccount("demo-credit", stringResource(R.string.demo_credit), "credit", "#3B2C77", "-460.50"),
        DemoAccount("demo-asset", stringResource(R.string.demo_asset), "asset", "#B4873D", "15200.00"),
    )
    val expanded = remember { mutableStateOf(false) }
    val drag = remember { mutableFloatStateOf(0f) }
    val phase = remember { mutableIntStateOf(0) }
    val selected = remember { mutableIntStateOf(0) }
    val ready = remember { mutableStateOf(false) }
    LaunchedEffect(reduceMotion) { accountDemoLoop(reduceMotion, accounts, expanded, drag, phase, selected, ready) }
    Title(R.string.demo_title, if (expanded.value) R.string.demo_expand else R.string.demo_collapse)
    AccountStackPreview(accounts, selected.intValue, expanded.value, drag.floatValue)
    Text(
        stringResource(if (expanded.value) R.string.demo_switch_expanded else R.string.demo_switch_collapsed),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

private fun DemoAccount(id: String, name: String, type: String, color: String, balance: String) =
    MainAccount(id, name, type, "", color, BigDecimal(balance), "USD", null)

@Composable
private fun HighlightList() {
    Highlights.forEach { item ->
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(item.icon, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Column {
                Text(stringResource(item.title), fontWeight = FontWeight.SemiBold)
                Text(stringResource(item.subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun OverviewPage() {
    Title(R.string.whats_in_monaura, R.string.see_every_part)
    Overview.forEach { feature ->
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(feature.icon, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Column {
                Text(stringResource(feature.title), fontWeight = FontWeight.SemiBold)
                feature.details.forEach {
                    Text(stringResource(it), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }
    }
}
