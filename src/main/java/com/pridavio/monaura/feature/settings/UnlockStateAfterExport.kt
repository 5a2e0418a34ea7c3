/*
 * A private suspending helper that calls unlock on the given state.
 */
package com.pridavio.monaura.feature.settings

private suspend fun unlockStateAfterExport(state: TableBackupState) {
    state.unlock()
}
