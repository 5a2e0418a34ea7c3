package com.pridavio.monaura.feature.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraPageTokens
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import com.pridavio.monaura.core.domain.MainSnapshot
import kotlin.math.max
import kotlinx.coroutines.launch

// Two-page home overview (net worth, budget) with a selectable tab row below the pager.
// The pager grows to the tallest measured page, but never below the token height.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HomeOverviewPager(
    snapshot: MainSnapshot,
    onOpenAccounts: () -> Unit,
    onOpenBudget: () -> Unit,
    onRetryBudget: () -> Unit
) {
    // The page count is fixed at 2. Every page check below treats any index other than 0 as the
    // budget page.
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberMonauraReducedMotion()
    val pagerShape = RoundedCornerShape(MonauraPageTokens.HomeOverviewRadius)
    // Both heights start at 0, so the token height applies until a page has been measured.
    val firstPageHeight = remember { mutableIntStateOf(0) }
    val secondPageHeight = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // The pager takes the taller of the token height and the tallest page measured so far,
    // converted from pixels to dp. At density 2.0, pages of 500px and 360px give 250dp, which is
    // used only if it exceeds the token height.
    val pagerHeight = maxOf(
        MonauraPageTokens.HomeOverviewHeight,
        with(density) {
            max(firstPageHeight.intValue, secondPageHeight.intValue).toDp()
        }
    )

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // One extra page beyond the viewport keeps both pages composed, so the hidden page is
        // measured too and the pager does not change height on swipe.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .clip(pagerShape)
                .background(MaterialTheme.colorScheme.surface)
                .border(0.8.dp, DarkOutline, pagerShape)
                .testTag("home.overview.pager"),
            beyondViewportPageCount = 1,
            verticalAlignment = Alignment.Top
        ) { page ->
            MonauraPageSurface(
                title = stringResource(
                    if (page == 0) R.string.main_net_worth
                    else R.string.main_budget
                ),
                eyebrow = stringResource(R.string.main_home_page_indicator),
                accentColor = Gold,
                icon = {
                    if (page == 0) WalletCardsIcon()
                    else TargetArrowIcon()
                },
                action = {
                    TextButton(
                        onClick = if (page == 0) {
                            onOpenAccounts
                        } else {
                            onOpenBudget
                        }
                    ) {
                        Text(
                            if (page == 0) {
                                stringResource(R.string.main_open_accounts)
                            } else {
                                stringResource(R.string.main_open_budget)
                            }
                        )
                    }
                },
                modifier = Modifier
                    .heightIn(min = pagerHeight)
                    .testTag(
                        if (page == 0) {
                            "home.overview.page.assets"
                        } else {
                            "home.overview.page.budgets"
                        }
                    )
                    .onSizeChanged { size ->
                        val measuredHeight = if (page == 0) {
                            firstPageHeight
                        } else {
                            secondPageHeight
                        }
                        // Each page writes only its own slot. The write recomposes the pager with
                        // the new tallest height.
                        measuredHeight.intValue = size.height
                    }
            ) {
                if (page == 0) {
                    AssetLegendRows(snapshot.assetBreakdown)
                } else {
                    BudgetDetail(snapshot, onRetryBudget)
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // List order must match pager indices: 0 is net worth and 1 is budget.
            listOf(
                R.string.main_net_worth,
                R.string.main_budget
            ).forEachIndexed { index, titleRes ->
                val selected = pagerState.currentPage == index
                val color = if (selected) {
                    Gold
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                // The 44dp minimums keep each tab a usable touch target despite the small dot and
                // 12sp label.
                Row(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .widthIn(min = 44.dp)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = remember(scope, reducedMotion, pagerState, index) {
                                {
                                    // Both scroll calls suspend, so they run in the composition's
                                    // scope rather than in the click handler.
                                    scope.launch {
                                        // With reduced motion the pager jumps to the page instead
                                        // of animating.
                                        if (reducedMotion) {
                                            pagerState.scrollToPage(index)
                                        } else {
                                            pagerState.animateScrollToPage(index)
                                        }
                                    }
                                    // An explicit Unit makes the lambda return Unit instead of the
                                    // Job from launch, as onClick requires.
                                    Unit
                                }
                            }
                        )
                        .testTag(
                            if (index == 0) {
                                "home.overview.page.assets"
                            } else {
                                "home.overview.page.budgets"
                            }
                        )
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(5.dp)
                            .background(color, CircleShape)
                    )
                    Text(
                        stringResource(titleRes),
                        color = color,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
    }
}

@Composable
private fun AssetLegendRows(groups: List<AssetGroup>) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        // An empty group list shows a placeholder line instead of rows.
        if (groups.isEmpty()) {
            Text(
                stringResource(R.string.main_asset_legend_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        } else {
            // Every row receives the same total, computed over all groups.
            groups.forEach { AssetLegendRow(it, totalAbsoluteAssetMinor(groups)) }
        }
    }
}
