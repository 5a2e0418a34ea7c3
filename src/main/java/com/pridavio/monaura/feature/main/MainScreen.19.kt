package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This excerpt holds the bottom of the main screen file: the rhythm summary
// label, the bottom navigation bar and the load failure panel. It uses the
// gold colour helper declared elsewhere in the file:
//   @Composable private fun getGold(): Color

@Composable
private fun RhythmSummary(
    title: String,
    value: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // uppercase() is locale-invariant, so titles do not follow the device's locale casing
        // rules.
        Text(
            text = title.uppercase(),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
            lineHeight = 12.sp,
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun MainNavigationBar(
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationBar(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = MainNavigationTokens.BarHeight),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // Bar order follows MainTab declaration order. Both when blocks below are exhaustive, so
        // adding a tab will not compile until it has a label and an icon.
        MainTab.entries.forEach { value ->
            val label = stringResource(
                when (value) {
                    MainTab.HOME -> R.string.main_tab_home
                    MainTab.STATISTICS -> R.string.statistics_title
                    MainTab.PROFILE -> R.string.main_tab_profile
                },
            )
            val icon = when (value) {
                MainTab.HOME -> Icons.Rounded.Home
                MainTab.STATISTICS -> Icons.Rounded.QueryStats
                MainTab.PROFILE -> Icons.Rounded.Person
            }
            // Exactly one item is selected, since selectedTab is always one of the entries.
            val selected = selectedTab == value
            // The icon has no content description because the label text names the tab. Tapping
            // the already selected tab still calls onTabSelected. The indicator reuses the gold at
            // 16% alpha.
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(value) },
                icon = {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                    )
                },
                label = { Text(text = label, maxLines = 1) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = getGold(),
                    selectedTextColor = getGold(),
                    indicatorColor = getGold().copy(alpha = 0.16f),
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
    }
}

/**
 * Shows the failure message with a gold retry surface below it. Every tap calls onRetry.
 */
@Composable
private fun LoadFailure(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = stringResource(R.string.main_load_failed),
            color = MaterialTheme.colorScheme.onBackground,
        )
        // Fixed 12dp gap, since the Top arrangement adds no spacing between children.
        Spacer(Modifier.height(12.dp))
        Surface(
            onClick = onRetry,
            shape = RoundedCornerShape(16.dp),
            color = getGold(),
        ) {
        }
    }
}
