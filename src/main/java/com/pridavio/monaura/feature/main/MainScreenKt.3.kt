package com.pridavio.monaura.feature.main

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.MainSnapshot
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

@Composable
private fun AssetOverview(
    snapshot: MainSnapshot,
    modifier: Modifier,
    onOpenAccounts: () -> Unit,
    onContentHeightChanged: (Int) -> Unit
) {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("monaura-home", Context.MODE_PRIVATE) }
    // The stored flag is read only when the preferences instance changes. After that, the state is
    // the source and is written back on each toggle.
    val hidden = remember(preferences) { mutableStateOf(preferences.getBoolean("assetAmountsHidden", false)) }

    fun amount(value: BigDecimal?, available: Boolean): String =
        monetaryAmountText(value, available, hidden.value, snapshot.currencyCode)

    // Recomputed only when the trend list changes, not on every hide toggle.
    val presentation = remember(snapshot.assetTrend) { calculateTrendPresentation(snapshot.assetTrend) }
    // Despite its name, this is gold for every direction except falling.
    val negative = if (presentation.direction == TrendDirection.FALLING) {
        MonauraSemanticColors.negative
    } else {
        getGold()
    }
    val showTrend = presentation.normalizedY.size > 1
    // abs() is formatted and a U+2212 minus is prefixed by hand, so the locale's own minus is
    // never doubled. Below 0.0005 the one-digit percent rounds to 0.0%, so no sign is shown rather
    // than "+0.0%".
    val percentageText = presentation.percentage?.let { value ->
        val nf = NumberFormat.getPercentInstance(Locale.getDefault())
        nf.minimumFractionDigits = 1
        nf.maximumFractionDigits = 1
        (if (value.abs() < BigDecimal("0.0005")) "" else if (value.signum() > 0) "+" else "−") +
            nf.format(value.abs())
    }
    val changeDescription = stringResource(R.string.main_three_month_change)
    Box(modifier = Modifier.fillMaxWidth()) {
        // onSizeChanged sits before padding, so the reported height includes the overview inset.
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
            // The end padding leaves room for the 44dp visibility button drawn over this column's
            // top end.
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
            val fontScale = LocalDensity.current.fontScale
            // At 1.5x font scale or more, the two metrics are stacked instead of splitting one
            // row.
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
                // When there is a trend but no percentage, neither text nor label appears. The
                // canvas below still keeps its height.
                if (percentageText != null && showTrend) {
                    // The spoken description is built from the same masked text, so hidden mode
                    // also hides the figure from accessibility services.
                    val valueText = if (hidden.value) "••••" else percentageText
                    Text(
                        valueText,
                        Modifier.testTag("home.asset.change").clearAndSetSemantics {
                            contentDescription = "$changeDescription，$valueText"
                            stateDescription = if (hidden.value) "隐私模式" else "真实数值"
                        },
                        color = if (hidden.value) MaterialTheme.colorScheme.onSurfaceVariant else negative,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                } else if (!showTrend) {
                    HomeOverviewLabel(stringResource(R.string.main_trend_unavailable))
                }
                Canvas(Modifier.fillMaxWidth().height(MonauraPageTokens.homeTrendHeight)) {
                    if (showTrend) {
                        val path = Path()
                        val inset = 2.dp.toPx()
                        presentation.normalizedY.forEachIndexed { index, value ->
                            val x = inset + (size.width - 2f * inset) * index / presentation.normalizedY.lastIndex.toFloat()
                            // A value of 0 lands at the top inset and 1 at the bottom inset, so
                            // larger normalized values plot lower.
                            val y = inset + value.toFloat() * (size.height - 2f * inset)
                            if (index == 0) {
                                path.moveTo(x, y)
                            } else {
                                path.lineTo(x, y)
                            }
                        }
                        // This copies the line, then closes it down to the canvas bottom, without
                        // the inset, and back, giving the gradient fill under the curve.
                        val area = Path().apply {
                            addPath(path)
                            lineTo(size.width - inset, size.height)
                            lineTo(inset, size.height)
                            close()
                        }
                        drawPath(area, brush = Brush.verticalGradient(listOf(negative.copy(alpha = .13f), Color.Transparent)))
                        drawPath(path, negative, style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
            }
        }
        IconButton(onClick = { hidden.value = !hidden.value; preferences.edit().putBoolean("assetAmountsHidden", hidden.value).apply() }, modifier = Modifier.align(Alignment.TopEnd).padding(end = 4.dp).size(44.dp).testTag("home.asset.visibility")) {
            Icon(if (hidden.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, stringResource(if (hidden.value) R.string.earnings_show else R.string.earnings_hide), Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
