/*
 * A suspending wrapper that forwards to the given TableBackupState's dispose().
 */
package com.pridavio.monaura.feature.settings

class DisposeTableBackupState(
    private val state: TableBackupState,
) {
    suspend fun execute() {
        state.dispose()
    }
}
