package com.pridavio.monaura.feature.main

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.HomeBudgetSummary
import com.pridavio.monaura.core.domain.MainSnapshot
import com.pridavio.monaura.feature.budget.R as BudgetR
import java.math.BigDecimal
import java.text.NumberFormat

/**
 * Preference key for the hidden flag; renaming it drops any stored choice.
 */
private const val AMOUNTS_HIDDEN_KEY = "assetAmountsHidden"
private fun isAssetAmountHidden(state: MutableState<Boolean>): Boolean = state.value
private fun setAssetAmountHidden(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Hiding wins over everything else, so a hidden amount shows the mask even when no value exists. A
 * visible amount with no value shows a dash.
 */
private fun assetAmountText(snapshot: MainSnapshot, state: MutableState<Boolean>, decimal: BigDecimal, hasDecimal: Boolean): String = if (isAssetAmountHidden(state)) "\u2022\u2022\u2022\u2022" else if (hasDecimal) formatMoney(decimal, snapshot.baseCurrencyCode) else "\u2014"
private fun SemanticsPropertyReceiver.assetContentDescription(label: String, amount: String, state: MutableState<Boolean>) {
    // When amounts are hidden, only the label is announced, so screen readers do not reveal the
    // value.
    contentDescription = if (isAssetAmountHidden(state)) label else "$label, $amount"
}
private fun assetAmountToggle(preferences: SharedPreferences, state: MutableState<Boolean>) {
    setAssetAmountHidden(state, !isAssetAmountHidden(state))
    // The state is flipped first, so the value written is the new one; apply() persists it
    // asynchronously without blocking the click.
    preferences.edit().putBoolean(AMOUNTS_HIDDEN_KEY, isAssetAmountHidden(state)).apply()
}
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
    // Keyed on the callback, so the same lambda is reused across recompositions until the callback
    // changes.
    val onSizeChanged = remember(onContentHeightChanged) {
        { size: IntSize -> onContentHeightChanged(size.height) }
    }
    // onSizeChanged sits after wrapContentHeight and before padding, so the reported height is the
    // wrapped content height including the inset.
    Column(
        modifier = modifier
            .contentClickable(onClickLabel = stringResource(BudgetR.string.budget_management), role = Role.Button, onClick = onOpen)
            .testTag("home.overview.budget")
            .wrapContentHeight(Alignment.Top)
            .onSizeChanged(onSizeChanged)
            .padding(MonauraPageTokens.homeOverviewInset),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HomeOverviewLabel(stringResource(R.string.main_budget_overview))
        // A null summary means loading failed, so a retry button replaces the metrics.
        if (summary == null) {
            TextButton(onClick = onRetry) { Text(stringResource(R.string.main_budget_load_failure)) }
        } else {
            // The integer format uses the default locale's digit grouping.
            val numberFormat = NumberFormat.getIntegerInstance()
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(numberFormat.format(summary.active), modifier = Modifier.testTag("home.overview.budget.active"), fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 39.sp)
                HomeOverviewLabel(stringResource(BudgetR.string.budget_active_count))
            }
            HorizontalDivider(color = darkOutline)
            if (largeFont) {
                BudgetOverviewMetric(BudgetR.string.budget_near_limit, summary.nearLimit, MonauraSemanticColors.warning)
                BudgetOverviewMetric(BudgetR.string.budget_over, summary.overBudget, MonauraSemanticColors.negative)
            } else {
                // Equal weights give each metric half the row width.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    BudgetOverviewMetric(BudgetR.string.budget_near_limit, summary.nearLimit, MonauraSemanticColors.warning, Modifier.weight(1f))
                    BudgetOverviewMetric(BudgetR.string.budget_over, summary.overBudget, MonauraSemanticColors.negative, Modifier.weight(1f))
                }
            }
        }
    }
}
