/*
 * Forwards to TableBackupState.closeTask() and returns its Boolean result unchanged.
 */
package com.pridavio.monaura.feature.settings

class ReloadAfterCloseTask(
    private val state: TableBackupState,
) {
    suspend fun execute(): Boolean = state.closeTask()
}
