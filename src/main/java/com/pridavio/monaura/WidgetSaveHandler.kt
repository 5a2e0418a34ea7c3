/*
 * Completes a pending widget save once the main screen can take external actions. It needs a token
 * and must pass the same gate as external navigation. It then runs the save on the IO dispatcher,
 * clears the pending save and bumps the refresh key.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pridavio.monaura.core.designsystem.NavigationEditGate
import com.pridavio.monaura.feature.history.TransactionSettlementPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleWidgetSave(
    activity: MainActivity,
    editGate: NavigationEditGate,
    app: MonauraApplication,
    widgetSaveToken: State<String?>,
    startupDestinationName: MutableState<String>,
    showingTransaction: MutableState<Boolean>,
    refreshKey: MutableIntState
) {
    val token = widgetSaveToken.value ?: return
    if (!canConsumeExternalNavigation(
            startupDestinationName.value == "MAIN",
            activity.appLocked.value,
            showingTransaction.value ||
                editGate.isEditing ||
                TransactionSettlementPresenter.isPresented
        )
    ) return

    // After withContext returns, execution is back on the caller's dispatcher, so the state writes
    // below happen there.
    withContext(Dispatchers.IO) { app.widgets.save(token, true) }
    // This is cleared only after the save returns. If the gate refuses, the token stays pending
    // for a later call.
    app.widgets.pendingSave.value = null
    refreshKey.intValue = refreshKey.intValue + 1
}
