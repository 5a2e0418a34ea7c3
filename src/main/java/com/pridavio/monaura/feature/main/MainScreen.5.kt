package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.domain.MainSnapshot

// Two soft radial glows: one in the top-right tinted with the primary color, one on the left edge.
private fun DrawScope.drawAmbientBackground(primary: Color, dark: Boolean) {
    // The tint is stronger on dark backgrounds: 0.12 against 0.07.
    val brushAlpha = if (dark) 0.12f else 0.07f
    val width = size.width
    val height = size.height
    // The gradient and the circle share one center and radius, so the tint fades to transparent
    // exactly at the circle's edge. For example, at width 400 the circle has radius 340 and is
    // centered at x 360.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(primary.copy(alpha = brushAlpha), Color.Transparent),
            center = Offset(width * 0.9f, height * 0.03f),
            radius = width * 0.85f,
        ),
        radius = width * 0.85f,
        center = Offset(width * 0.9f, height * 0.03f),
    )
    // A negative center x puts this circle's middle past the left edge, so only part of it shows.
    // Both radii scale with width alone.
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
 * onOpenEarnings defaults to a no-op, so the Timer action still appears but does nothing unless a
 * handler is passed.
 */
@Composable
private fun HomeContainer(
    homeHistory: @Composable (@Composable () -> Unit) -> Unit,
    onAccountFocus: (String) -> Unit,
    snapshot: MainSnapshot?,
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
        HomeOverviewScreen(
            homeHistory = homeHistory,
            snapshot = snapshot,
            topPadding = topPadding,
            onAddTransaction = onAddTransaction,
            onShowTransactions = onShowTransactions,
            onOpenTransaction = onOpenTransaction,
            onManageAccounts = onManageAccounts,
            onForecastClick = onOpenBudget,
            onForecastRetry = onRetryBudget,
            onOpenBudgetDetail = onOpenBudgetDetail,
            onAccountFocus = onAccountFocus,
        )
        // Declared after the overview, so the Box draws the header on top of the scrolling
        // content. Its top inset is the same topPadding plus 9.dp.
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
                    primary = true,
                    onClick = onOpenDailyReceipt,
                ),
            ),
            modifier = Modifier.padding(top = topPadding + 9.dp),
        )
    }
}
