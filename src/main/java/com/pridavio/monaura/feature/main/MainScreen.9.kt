package com.pridavio.monaura.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.SpatialWalletCard
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.MainAccount
import com.pridavio.monaura.core.domain.MainAssetTrendPoint
import java.math.BigDecimal
import java.math.MathContext

@Composable
fun AccountCard(account: MainAccount, showContent: Boolean = true, modifier: Modifier = Modifier) {
    SpatialWalletCard(
        title = localizedAccountName(account.name),
        amount = formatMoney(account.balance, account.currencyCode),
        lastFourDigits = account.lastFourDigits,
        iconName = account.icon.ifBlank { if (account.type == "credit") "creditcard" else "creditcard.fill" },
        cardColor = parseColor(account.color),
        cardCoverImagePath = account.cardCoverImagePath,
        modifier = modifier.widthIn(max = 300.dp).fillMaxWidth(),
        showContent = showContent,
        customIconPath = account.customIconPath
    )
}

@Composable
private fun AccountFilterRow(selected: AccountFilter, onSelected: (AccountFilter) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        // Tabs appear in the enum's declaration order.
        AccountFilter.entries.forEach { item ->
            val label = when (item) {
                AccountFilter.ASSET -> stringResource(R.string.main_filter_assets)
                AccountFilter.CREDIT -> stringResource(R.string.main_filter_credit)
                AccountFilter.ALL -> stringResource(R.string.main_filter_all)
                AccountFilter.BUDGET -> stringResource(R.string.main_budget)
            }
            Column(
                modifier = Modifier
                    .height(44.dp)
                    .contentClickable(onClick = { onSelected(item) })
                    .semantics { this.selected = item == selected; role = Role.Tab },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(label, color = if (item == selected) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.48f), fontSize = 12.sp, fontWeight = if (item == selected) FontWeight.SemiBold else FontWeight.Normal)
                Spacer(Modifier.height(8.dp))
                // The transparent indicator keeps every tab the same height, so labels don't shift
                // when the selection changes.
                Box(Modifier.width(23.dp).height(2.dp).background(if (item == selected) getGold() else Color.Transparent, CircleShape))
            }
        }
    }}

fun calculateTrendPresentation(points: List<MainAssetTrendPoint>): TrendPresentation {
    // An empty list gives all-null values, FLAT and no chart points. A single point gives delta 0,
    // FLAT and chartY [0.5].
    if (points.isEmpty()) return TrendPresentation(null, null, null, null, null, TrendDirection.FLAT, emptyList())
    val start = points.first().value
    val end = points.last().value
    val delta = end - start
    // Direction compares only the first and last points, so swings in between never change it.
    val direction = when {
        delta.signum() < 0 -> TrendDirection.FALLING
        delta.signum() > 0 -> TrendDirection.RISING
        else -> TrendDirection.FLAT
    }
    val rate = when {
        // Dividing by |start| keeps the rate's sign equal to delta's, even for negative starts:
        // start -200, end -100 gives delta 100 and rate 0.5. Starts at or under 0.01 skip division
        // so a near-zero base can't inflate the rate.
        start.abs() > BigDecimal("0.01") -> delta.divide(start.abs(), MathContext.DECIMAL128)
        // When start is near zero, a delta under 0.01 counts as no change, and a larger delta
        // leaves the rate null.
        delta.abs() < BigDecimal("0.01") -> BigDecimal.ZERO
        else -> null
    }
    // With a min of 100 and a max of 200, a value of 150 maps to 0.5 and 200 maps to 0.
    val minValue = points.minOf { it.value }
    val maxValue = points.maxOf { it.value }
    val range = maxValue - minValue
    return TrendPresentation(
        startedAt = points.first().boundary,
        startValue = start,
        endValue = end,
        delta = delta,
        deltaRate = rate,
        direction = direction,
        // Normalized to 0..1 with the maximum at 0; a flat series sits in the middle.
        chartY = if (range.signum() == 0) points.map { 0.5f } else points.map { (maxValue - it.value).divide(range, MathContext.DECIMAL128).toFloat() }
    )
}
