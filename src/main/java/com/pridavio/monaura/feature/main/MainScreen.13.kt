package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.domain.MainSnapshot

@Composable

private fun RatesUnavailableNotice() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Text(
            stringResource(R.string.rates_unavailable_notice),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}

@Composable

private fun ProfileScreen(
    snapshot: MainSnapshot,
    preferencesRevision: Int,
    topPadding: Dp,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onManageAccounts: () -> Unit,
    onManageCategories: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPro: () -> Unit,
) {
    // Stats are recomputed only when a snapshot that is not equal to the previous one arrives, not
    // on every recomposition.
    val stats = remember(snapshot) { profileStats(snapshot) }
    // Children of this Box stack in declaration order, so the header declared after the Column is
    // drawn over it.
    Box(
        Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scrolling content sits below the header, which is drawn on top of it.
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = topPadding + 53.dp)
                .clipToBounds()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = MainNavigationTokens.contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ProfileIdentitySection(snapshot.earliestCreatedAt, preferencesRevision)
            Spacer(Modifier.height(12.dp))
            ProPaywallEntry(onOpenPro)
            Spacer(Modifier.height(16.dp))
            // The day count comes from the remembered stats, while the record count and earliest
            // date are read straight from the snapshot.
            BookkeepingHero(
                stats.bookkeepingDays,
                snapshot.transactionCount,
                snapshot.earliestRecordAt,
                onAddTransaction,
            )
            Spacer(Modifier.height(14.dp))
            ProfileMetrics(
                snapshot = snapshot,
                onShowTransactions = onShowTransactions,
                onManageAccounts = onManageAccounts,
                onManageCategories = onManageCategories,
            )
            Spacer(Modifier.height(12.dp))
            RecordingRhythm(stats)
        }
        // This must stay the last child to keep it above the scrolling content. Its 9dp offset
        // places it inside the 53dp band the Column leaves free at the top.
        HeaderRow(
            stringResource(R.string.main_my_monaura),
            listOf(
                HeaderAction(Icons.Rounded.Settings, stringResource(R.string.main_settings), onClick = onOpenSettings),
            ),
            modifier = Modifier.padding(top = topPadding + 9.dp),
        )
    }
}
