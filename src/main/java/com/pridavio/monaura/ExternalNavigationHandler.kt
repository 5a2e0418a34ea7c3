/*
 * Applies a pending external navigation URI to the main screen's Compose state. It returns early
 * unless canConsumeExternalNavigation allows it, then parses the URI. It closes every overlay,
 * chooses the main tab, and opens the overlay for the destination. Each overlay it opens also has
 * its session counter incremented. The pending URI is cleared only after all of this, so an early
 * return leaves it in place for a later call.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pridavio.monaura.core.designsystem.NavigationEditGate
import com.pridavio.monaura.feature.history.TransactionSettlementPresenter
import com.pridavio.monaura.feature.main.MainTab

fun handleExternalNavigation(
    activity: MainActivity,
    editGate: NavigationEditGate,
    startupDestinationName: MutableState<String>,
    showingTransaction: MutableState<Boolean>,
    showingHistory: MutableState<Boolean>,
    showingAccounts: MutableState<Boolean>,
    showingCategories: MutableState<Boolean>,
    showingSettings: MutableState<Boolean>,
    showingPro: MutableState<Boolean>,
    showingStatisticsCalendar: MutableState<Boolean>,
    showingDailyReceipt: MutableState<Boolean>,
    showingEarnings: MutableState<Boolean>,
    showingBudgets: MutableState<Boolean>,
    showingCustomCurrency: MutableState<Boolean>,
    budgetInitialId: MutableState<String?>,
    calendarInitialDate: MutableState<String?>,
    externalMainTab: MutableState<MainTab>,
    externalMainRequest: MutableIntState,
    settingsStartsWithBackup: MutableState<Boolean>,
    settingsSessionKey: MutableIntState,
    entrySessionKey: MutableIntState,
    entrySourceTransactionId: MutableState<String?>,
    entryPreferredAccountId: MutableState<String?>,
    copyEntrySource: MutableState<Boolean>,
    budgetSessionKey: MutableIntState,
    statisticsCalendarSessionKey: MutableIntState
) {
    // The gate gets three inputs: whether startup has reached MAIN, whether the app is locked, and
    // whether a transaction entry, an edit or a settlement is on screen. When the gate refuses,
    // nothing is changed.
    if (!canConsumeExternalNavigation(
            startupDestinationName.value == "MAIN",
            activity.appLocked.value,
            showingTransaction.value ||
                editGate.isEditing ||
                TransactionSettlementPresenter.isPresented
        )
    ) return

    // A URI that fails to parse also returns here before the final clear, so it stays pending.
    val destination =
        parseExternalNavigation(activity.pendingNavigationUri.value) ?: return

    // 先關閉所有覆蓋畫面並清除初始參數，再切總 Tab。
    showingHistory.value = false
    showingAccounts.value = false
    showingCategories.value = false
    showingSettings.value = false
    showingPro.value = false
    showingStatisticsCalendar.value = false
    showingDailyReceipt.value = false
    showingEarnings.value = false
    showingBudgets.value = false
    showingCustomCurrency.value = false
    budgetInitialId.value = null
    calendarInitialDate.value = null

    // BACKUP leaves the current tab and request counter untouched. CALENDAR selects STATISTICS,
    // and every other destination selects HOME.
    if (destination.destination != ExternalDestination.BACKUP) {
        externalMainTab.value =
            if (destination.destination == ExternalDestination.CALENDAR) {
                MainTab.STATISTICS
            } else {
                MainTab.HOME
            }
        // 每次外部導覽都遞增請求計數，就算目標 Tab 與先前相同也會重新套用。
        externalMainRequest.intValue = externalMainRequest.intValue + 1
    }
    when (destination.destination) {
        ExternalDestination.HOME -> Unit
        ExternalDestination.ADD_TRANSACTION -> {
            // The entry session is bumped and its source transaction, preferred account and copy
            // flag are reset before entry is shown.
            entrySessionKey.intValue = entrySessionKey.intValue + 1
            entrySourceTransactionId.value = null
            entryPreferredAccountId.value = null
            copyEntrySource.value = false
            showingTransaction.value = true
        }

        ExternalDestination.CALENDAR -> {
            // A missing date leaves calendarInitialDate null, as it was already reset above.
            calendarInitialDate.value = destination.date?.toString()
            statisticsCalendarSessionKey.intValue =
                statisticsCalendarSessionKey.intValue + 1
            showingStatisticsCalendar.value = true
        }

        ExternalDestination.BACKUP -> {
            // Backup is reached through the settings overlay, with a flag telling settings to
            // start at backup.
            settingsStartsWithBackup.value = true
            settingsSessionKey.intValue = settingsSessionKey.intValue + 1
            showingSettings.value = true
        }

        // BUDGETS and BUDGET_DETAIL take identical steps, each passing destination.budgetId
        // through budgetInitialId.
        ExternalDestination.BUDGETS -> {
            budgetInitialId.value = destination.budgetId
            budgetSessionKey.intValue = budgetSessionKey.intValue + 1
            showingBudgets.value = true
        }

        ExternalDestination.BUDGET_DETAIL -> {
            budgetInitialId.value = destination.budgetId
            budgetSessionKey.intValue = budgetSessionKey.intValue + 1
            showingBudgets.value = true
        }
    }
    // 標記導覽請求已消費。
    activity.pendingNavigationUri.value = null
}
