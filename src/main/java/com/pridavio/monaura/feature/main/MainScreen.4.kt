package com.pridavio.monaura.feature.main

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.MonauraPageTransition
import com.pridavio.monaura.core.designsystem.categoryEntityColor
import com.pridavio.monaura.core.domain.MainSnapshot
import com.pridavio.monaura.core.domain.StatisticsRepository

/**
 * Lays out the main screen as stacked layers in this Box: ambient glow, page content or a load
 * state, the refresh-failure banner, the navigation bar, then the add button. Later children draw
 * on top, so this order sets what overlaps what.
 */
@Composable
private fun BoxScope.MainScreenPullToRefreshContent(
    state: MainUiState,
    onRetry: () -> Unit,
    selectedTab: MainTab,
    onTabSelect: (MainTab) -> Unit,
    onAddClick: () -> Unit,
    selectedCategory: String,
    onCategoryChange: (String) -> Unit,
    holder: SaveableStateHolder,
    contentVersion: Int,
    homeContent: (Modifier, String?, (String) -> Unit) -> Unit,
    topInset: Dp,
    onHeaderClick: () -> Unit,
    onProfileAction: (String) -> Unit,
    onFilterChange: (MainFilter?) -> Unit,
    onSync: () -> Unit,
    onImport: () -> Unit,
    onReset: () -> Unit,
    onSearchChange: (String) -> Unit,
    statisticsRepository: StatisticsRepository,
    initialStatisticsYear: Int,
    customCategories: List<TransactionCategory>,
    restTransactions: Set<RestTransaction>,
    onTransactionClick: () -> Unit,
    restContent: (AccountingMode, Int, TransactionFilter) -> Unit,
    initialStatisticsRange: Int,
    onProfileEdit: () -> Unit,
    onProfileSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    addDescription: String,
) {
    // The glow takes the selected category's color only on the home tab. Every other tab uses
    // Gold, so switching tabs also moves the glow back to Gold.
    val rawAmbientColor = if (selectedTab == MainTab.HOME) {
        categoryEntityColor(
            selectedCategory,
            Gold,
        )
    } else {
        Gold
    }
    // Color changes fade over 550 ms instead of jumping when the tab or category changes.
    val ambientColor by animateColorAsState(
        targetValue = rawAmbientColor,
        animationSpec = tween(550),
        label = "account-ambient",
    )
    // Drawn first so it stays behind every other layer.
    AmbientBackground(
        accent = ambientColor,
    )
    when {
        // The spinner replaces the content only when nothing has loaded yet. A reload over an
        // existing snapshot keeps the pages visible.
        state.isLoading && state.snapshot == MainSnapshot.Empty -> {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // The full-screen failure shows only when there is no snapshot to fall back on. Otherwise
        // the banner below reports the error.
        state.errorMessage != null && state.snapshot == MainSnapshot.Empty -> {
            LoadFailure(
                onRetry = onRetry,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        else -> {
            // Each tab change slides the old page out and the new one in horizontally.
            MonauraPageTransition(
                targetState = selectedTab,
                horizontal = true,
            ) { page ->
                MainScreenTabPages(
                    page = page,
                    holder = holder,
                    contentVersion = contentVersion,
                    state = state,
                    topInset = topInset,
                    onAddClick = onAddClick,
                    onHeaderClick = onHeaderClick,
                    onProfileAction = onProfileAction,
                    onFilterChange = onFilterChange,
                    onSync = onSync,
                    onImport = onImport,
                    onReset = onReset,
                    onRetry = onRetry,
                    onSearchChange = onSearchChange,
                    statisticsRepository = statisticsRepository,
                    initialStatisticsYear = initialStatisticsYear,
                    customCategories = customCategories,
                    restTransactions = restTransactions,
                    onTransactionClick = onTransactionClick,
                    restContent = restContent,
                    initialStatisticsRange = initialStatisticsRange,
                    onProfileEdit = onProfileEdit,
                    onProfileSignOut = onProfileSignOut,
                    onDeleteAccount = onDeleteAccount,
                    onCategoryChange = onCategoryChange,
                    homeContent = homeContent,
                )
            }
        }
    }
    // Shown only when a refresh failed while older data is still on screen.
    if (state.errorMessage != null && state.snapshot != MainSnapshot.Empty) {
        // The 164 dp vertical padding lifts the banner above the navigation bar and the add button
        // at the bottom.
        RefreshFailureBanner(
            onRetry = onRetry,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 164.dp),
        )
    }
    // Composed after the pages so the bar draws over scrolled content.
    MainNavigationBar(
        selectedTab = selectedTab,
        onTabSelect = onTabSelect,
        modifier = Modifier.align(Alignment.BottomCenter),
    )
    // The add button sits above the bar, offset by the bar height plus a gap. Its container is
    // transparent so the gradient Box inside supplies the fill.
    FloatingActionButton(
        onClick = onAddClick,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .navigationBarsPadding()
            .padding(
                end = 20.dp,
                bottom = MainNavigationTokens.BarHeight + MainNavigationTokens.ActionGap,
            )
            .size(MainNavigationTokens.ActionSize),
        shape = CircleShape,
        containerColor = Color.Transparent,
        contentColor = MonauraActionColors.foreground,
    ) {
        // Fills the whole circular button, so the gradient takes the button's CircleShape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(mainActionGradient),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = addDescription,
            )
        }
    }
}

/**
 * Each tab gets its own saved-state slot keyed by the enum name. State saved with rememberSaveable
 * survives while a tab is off screen, but renaming a MainTab constant drops that tab's saved
 * state.
 */
@Composable
private fun MainScreenTabPages(
    page: MainTab,
    holder: SaveableStateHolder,
    contentVersion: Int,
    state: MainUiState,
    topInset: Dp,
    onAddClick: () -> Unit,
    onHeaderClick: () -> Unit,
    onProfileAction: (String) -> Unit,
    onFilterChange: (MainFilter?) -> Unit,
    onSync: () -> Unit,
    onImport: () -> Unit,
    onReset: () -> Unit,
    onRetry: () -> Unit,
    onSearchChange: (String) -> Unit,
    statisticsRepository: StatisticsRepository,
    initialStatisticsYear: Int,
    customCategories: List<TransactionCategory>,
    restTransactions: Set<RestTransaction>,
    onTransactionClick: () -> Unit,
    restContent: (AccountingMode, Int, TransactionFilter) -> Unit,
    initialStatisticsRange: Int,
    onProfileEdit: () -> Unit,
    onProfileSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onCategoryChange: (String) -> Unit,
    homeContent: (Modifier, String?, (String) -> Unit) -> Unit,
) {
    holder.SaveableStateProvider(key = page.name) {
        MainScreenTabPage(
            page = page,
            contentVersion = contentVersion,
            state = state,
            topInset = topInset,
            onAddClick = onAddClick,
            onHeaderClick = onHeaderClick,
            onProfileAction = onProfileAction,
            onFilterChange = onFilterChange,
            onSync = onSync,
            onImport = onImport,
            onReset = onReset,
            onRetry = onRetry,
            onSearchChange = onSearchChange,
            statisticsRepository = statisticsRepository,
            initialStatisticsYear = initialStatisticsYear,
            customCategories = customCategories,
            restTransactions = restTransactions,
            onTransactionClick = onTransactionClick,
            restContent = restContent,
            initialStatisticsRange = initialStatisticsRange,
            onProfileEdit = onProfileEdit,
            onProfileSignOut = onProfileSignOut,
            onDeleteAccount = onDeleteAccount,
            onCategoryChange = onCategoryChange,
            homeContent = homeContent,
        )
    }
}

@Composable
private fun MainScreenTabPage(
    page: MainTab,
    contentVersion: Int,
    state: MainUiState,
    topInset: Dp,
    onAddClick: () -> Unit,
    onHeaderClick: () -> Unit,
    onProfileAction: (String) -> Unit,
    onFilterChange: (MainFilter?) -> Unit,
    onSync: () -> Unit,
    onImport: () -> Unit,
    onReset: () -> Unit,
    onRetry: () -> Unit,
    onSearchChange: (String) -> Unit,
    statisticsRepository: StatisticsRepository,
    initialStatisticsYear: Int,
    customCategories: List<TransactionCategory>,
    restTransactions: Set<RestTransaction>,
    onTransactionClick: () -> Unit,
    restContent: (AccountingMode, Int, TransactionFilter) -> Unit,
    initialStatisticsRange: Int,
    onProfileEdit: () -> Unit,
    onProfileSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
    onCategoryChange: (String) -> Unit,
    homeContent: (Modifier, String?, (String) -> Unit) -> Unit,
) {
    // Exhaustive over MainTab, so adding a tab fails to compile until it gets a branch here.
    when (page) {
        MainTab.HOME -> {
            // A new version recreates the home content from scratch.
            key(
                contentVersion,
            ) {
                HomeContainer(
                    homeContent = homeContent,
                    onCategoryChange = onCategoryChange,
                    snapshot = state.snapshot,
                    topInset = topInset,
                    onAddClick = onAddClick,
                    onHeaderClick = onHeaderClick,
                    onProfileAction = onProfileAction,
                    onFilterChange = onFilterChange,
                    onSync = onSync,
                    onImport = onImport,
                    onReset = onReset,
                    onRetry = onRetry,
                    onSearchChange = onSearchChange,
                )
            }
        }

        // Not wrapped in key(contentVersion), so a content version change does not rebuild
        // statistics.
        MainTab.STATISTICS -> {
            StatisticsRoute(
                repository = statisticsRepository,
                initialYear = initialStatisticsYear,
                customCategories = customCategories,
                restTransactions = restTransactions,
                onTransactionClick = onTransactionClick,
                restContent = restContent,
                contentPadding = MainNavigationTokens.ContentPadding,
                baseCurrencyCode = state.snapshot.baseCurrencyCode,
                initialRange = initialStatisticsRange,
            )
        }

        // The profile page gets contentVersion as a plain parameter instead of being rebuilt by
        // key.
        MainTab.PROFILE -> {
            ProfileScreen(
                snapshot = state.snapshot,
                contentVersion = contentVersion,
                topInset = topInset,
                onAddClick = onAddClick,
                onHeaderClick = onHeaderClick,
                onProfileClick = remember(onFilterChange) {
                    { onFilterChange(null) }
                },
                onProfileEdit = onProfileEdit,
                onProfileSignOut = onProfileSignOut,
                onDeleteAccount = onDeleteAccount,
            )
        }
    }
}

@Composable
private fun AmbientBackground(accent: Color) {
    // Dark theme is inferred from the background's luminance falling below 0.5. Dark themes get a
    // stronger glow, 0.17 alpha at the center instead of 0.12.
    val isDark = MaterialTheme.colorScheme.background.luminanceCompat() < 0.5f

    Canvas(modifier = Modifier.fillMaxSize()) {
        // The glow centers at half the width and 38% of the height. The radius is 78% of the
        // shorter side, so a 400×800 canvas gives a center of (200, 304) and a radius of 312.
        val glowCenter = Offset(size.width * 0.5f, size.height * 0.38f)
        val glowRadius = size.minDimension * 0.78f
        // The gradient and the circle share one radius, so the color reaches full transparency
        // exactly at the circle's edge and no hard rim shows.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    accent.copy(alpha = if (isDark) 0.17f else 0.12f),
                    accent.copy(alpha = if (isDark) 0.045f else 0.035f),
                    Color.Transparent,
                ),
                center = glowCenter,
                radius = glowRadius,
            ),
            radius = glowRadius,
            center = glowCenter,
        )
    }
}
