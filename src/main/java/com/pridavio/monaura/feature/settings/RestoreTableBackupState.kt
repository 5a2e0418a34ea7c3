/*
 * A suspending wrapper that forwards to the given TableBackupState's restore().
 */
package com.pridavio.monaura.feature.settings

class RestoreTableBackupState(
    private val state: TableBackupState,
) {
    suspend fun execute() {
        state.restore()
    }
}
