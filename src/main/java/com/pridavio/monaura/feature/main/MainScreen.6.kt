package com.pridavio.monaura.feature.main

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.domain.MainSnapshot

@Composable
private fun HomeOverviewScreen(
    homeHistory: @Composable (@Composable () -> Unit) -> Unit,
    snapshot: MainSnapshot,
    topPadding: Dp,
    onAddTransaction: () -> Unit,
    onShowTransactions: () -> Unit,
    onOpenTransaction: (String) -> Unit,
    onManageAccounts: () -> Unit,
    onOpenBudget: () -> Unit,
    onRetryBudget: () -> Unit,
    onOpenBudgetDetail: (String) -> Unit = {},
    onAccountFocus: (String) -> Unit
) {
    val context = LocalContext.current
    val overviewPreferences = remember(context) {
        context.getSharedPreferences("monaura-home", Context.MODE_PRIVATE)
    }
    // Restores the last chosen filter by name, falling back to all accounts.
    val accountFilterState = rememberSaveable {
        // The initializer runs only when there is no saved instance state, so preferences are read
        // on first composition; afterwards the saved value wins.
        val savedFilter = overviewPreferences.getString("accountFilter", null)
        mutableStateOf(
            AccountFilter.entries.firstOrNull {
                // Matching ignores case; a missing or unknown name matches nothing and falls back
                // to ALL.
                it.name.equals(savedFilter, true)
            } ?: AccountFilter.ALL
        )
    }
    val accountFilter by accountFilterState
    val historyHolder = rememberSaveableStateHolder()
    val filteredAccounts = remember(snapshot.accounts, accountFilter) {
        snapshot.accounts.filter {
            // Types must equal "asset" or "credit" exactly; any other type appears only under ALL.
            // At most five accounts are kept, after filtering.
            accountFilter == AccountFilter.ALL ||
                (accountFilter == AccountFilter.ASSET && it.type == "asset") ||
                (accountFilter == AccountFilter.CREDIT && it.type == "credit")
        }.take(5)
    }
    Box(
        Modifier
            .fillMaxSize()
            .padding(top = topPadding + 53.dp)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        homeHistory {
            // Receives the state object, not its value, so the content can change the filter.
            homeOverviewContent(
                historyHolder, accountFilterState, overviewPreferences, snapshot,
                onManageAccounts, onOpenBudget, onRetryBudget, onOpenBudgetDetail,
                onAccountFocus, filteredAccounts, onShowTransactions
            )
        }
    }
}
