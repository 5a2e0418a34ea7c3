package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.pridavio.monaura.core.domain.MainSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val modifier = Modifier.fillMaxWidth().heightIn(min = minHeight)
    when (page) {
        // The remembered lambdas have no keys, so each keeps the state object passed on first
        // composition and writes to it even if a different one is passed later.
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
    // Both scroll calls suspend, so this returns before the pager moves and the scroll runs later
    // in this scope.
    launch {
        if (animate) pagerState.animateScrollToPage(page) else pagerState.scrollToPage(page)
    }
}

/**
 * These helpers only read or write intValue; which value they mean depends on the state they are
 * called on.
 */
private fun MutableIntState.pageIndex(): Int = intValue

private fun MutableIntState.budgetPage(): Int = intValue

private fun MutableIntState.setPageIndex(value: Int) {
    intValue = value
}

private fun MutableIntState.setBudgetPage(value: Int) {
    intValue = value
}
