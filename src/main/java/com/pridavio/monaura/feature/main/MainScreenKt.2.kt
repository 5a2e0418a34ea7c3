package com.pridavio.monaura.feature.main

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.MainSnapshot
import com.pridavio.monaura.core.domain.ManagedAccount

@Composable
private fun HomeOverviewContent(
    holder: SaveableStateHolder,
    selectedFilterState: MutableState<AccountFilter>,
    preferences: SharedPreferences,
    snapshot: com.pridavio.monaura.core.domain.MainSnapshot,
    accounts: List<ManagedAccount>,
    onBudgetsClick: () -> Unit,
    onAccountClick: (String?) -> Unit,
    onViewAllClick: () -> Unit,
    onNetWorthClick: () -> Unit,
    onBudgetItemClick: (String) -> Unit,
    onStageSelected: (String?) -> Unit,
) {
    // Writes through this delegate update the caller's MutableState, not a local copy.
    var selectedFilter by selectedFilterState
    Column {
        // Each filter keeps its own saved stage state.
        holder.SaveableStateProvider(
            selectedFilter.name,
        ) {
            if (selectedFilter == AccountFilter.BUDGET) {
                // Rebuilt only when either callback changes, so the stage gets the same lambda
                // across recompositions. A null id opens the budgets list, and a non-null id opens
                // that budget.
                val selectBudget = remember(onBudgetsClick, onBudgetItemClick) {
                    { id: String? -> id?.let(onBudgetItemClick) ?: onBudgetsClick() }
                }
                SpatialBudgetStage(snapshot.budgetCards, selectBudget, onStageSelected)
            } else {
                // Only CREDIT and ASSET get their own empty text, and every other non-budget
                // filter uses the generic one.
                val emptyRes = when (selectedFilter) {
                    AccountFilter.CREDIT -> R.string.main_no_credit_accounts
                    AccountFilter.ASSET -> R.string.main_no_asset_accounts
                    else -> R.string.main_no_accounts
                }
                SpatialAccountStage(
                    accounts = accounts,
                    onAccountClick = onAccountClick,
                    onSelectionChange = onStageSelected,
                    emptyMessage = stringResource(emptyRes),
                )
            }
        }
        // The new filter goes to the shared state at once, which also switches the saved-state key
        // above. It is persisted in lowercase under "accountFilter", while the holder key uses the
        // name unchanged. apply() writes in the background.
        AccountFilterRow(
            filter = selectedFilter,
            onFilterChange = {
                selectedFilter = it
                preferences.edit().putString("accountFilter", it.name.lowercase()).apply()
            },
        )
        Spacer(Modifier.height(2.dp))
        if (!snapshot.netWorthAvailable) {
            RatesUnavailableNotice()
            Spacer(Modifier.height(12.dp))
        }
        // A null id asks for the default account. Remembering it keeps the pager's callback the
        // same until onAccountClick changes.
        val openDefaultAccount = remember(onAccountClick) { { onAccountClick(null) } }
        HomeOverviewPager(snapshot, openDefaultAccount, onBudgetsClick, onNetWorthClick)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(com.pridavio.monaura.feature.history.R.string.history_last_three_months),
                Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The min size gives the small label a 44dp touch target.
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .widthIn(min = 44.dp)
                    .contentClickable(
                        role = Role.Button,
                        onClick = onViewAllClick,
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(stringResource(R.string.main_view_all), color = Gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
