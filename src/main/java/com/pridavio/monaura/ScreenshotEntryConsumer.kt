/*
 * Turns a pending screenshot request into a new transaction entry. The request is checked against
 * the lock and overlay state, and its draft is loaded on the IO dispatcher. Only then are the
 * entry states reset and the transaction overlay shown. A blocked request stays pending, and one
 * whose draft fails to load is dropped.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pridavio.monaura.core.designsystem.NavigationEditGate
import com.pridavio.monaura.feature.history.TransactionSettlementPresenter
import com.pridavio.monaura.screenshot.ScreenshotAccessibilityService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun consumePendingScreenshot(
    activity: MainActivity,
    editGate: NavigationEditGate,
    startupDestinationName: MutableState<String>,
    showingTransaction: MutableState<Boolean>,
    showingPro: MutableState<Boolean>,
    app: MonauraApplication,
    entrySessionKey: MutableIntState,
    entrySourceTransactionId: MutableState<String?>,
    entryPreferredAccountId: MutableState<String?>,
    copyEntrySource: MutableState<Boolean>,
    entryScreenshotId: MutableState<String?>,
    entryScreenshotRequestedAt: MutableState<Long?>
) {
    val request = activity.pendingScreenshot.value ?: return
    // The request is blocked away from the MAIN startup destination, while the app is locked, or
    // while a transaction, Pro, edit or settlement overlay is up.
    if (!canConsumeExternalNavigation(
            startupDestinationName.value == "MAIN",
            activity.appLocked.value,
            showingTransaction.value ||
                showingPro.value ||
                editGate.isEditing ||
                TransactionSettlementPresenter.isPresented
        )
    ) {
        return
    }
    val draft = runCatching {
        withContext(Dispatchers.IO) { loadScreenshotDraft(app, request) }
    }.getOrNull()
    // runCatching turns a load failure into null, so the request is cleared rather than retried.
    if (draft == null) {
        activity.pendingScreenshot.value = null
        return
    }
    // Bumping the key, for example from 3 to 4, and clearing the source, account and copy fields
    // keeps earlier entry state out of the screenshot entry.
    entrySessionKey.intValue = entrySessionKey.intValue + 1
    entrySourceTransactionId.value = null
    entryPreferredAccountId.value = null
    copyEntrySource.value = false
    entryScreenshotId.value = request.id
    entryScreenshotRequestedAt.value = request.requestedAt
    showingTransaction.value = true
    ScreenshotAccessibilityService.confirmationPresented(request.id)
    // The request is cleared only after the confirmation has been reported for its id.
    activity.pendingScreenshot.value = null
}
