/*
 * Lets a disposable effect release the backup state, since dispose cannot suspend and so launches
 * the cleanup in a new main-thread scope.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TableBackupStateDisposable(
    private val state: TableBackupState
) : DisposableEffectResult {
    override fun dispose() {
        // With immediate, the cleanup starts at once when dispose already runs on the main thread.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            state.dispose()
        }
    }
}
