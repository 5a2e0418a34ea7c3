/*
 * Preloads expense entry options while the MAIN navigation layer is active and drops them on any
 * other layer. A load happens only while nothing is held yet, so repeated calls on MAIN keep the
 * first loaded value until another layer clears it.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableState
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.core.model.TransactionKind
import java.util.concurrent.CancellationException

internal suspend fun loadPreparedExpense(
    activeLayer: MainNavigationLayer,
    preparedExpense: MutableState<TransactionEntryOptions?>,
    app: MonauraApplication
) {
    when (activeLayer) {
        MainNavigationLayer.MAIN -> {
            if (preparedExpense.value == null) {
                try {
                    preparedExpense.value = app.transactionEntryRepository
                        .loadOptions(TransactionKind.EXPENSE)
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation still propagates instead of being
                    // treated as a failed preload.
                    throw e
                } catch (e: Exception) {
                    // Preloading is best-effort; failures leave the value empty.
                }
            }
        }

        else -> {
            preparedExpense.value = null
        }
    }
}
