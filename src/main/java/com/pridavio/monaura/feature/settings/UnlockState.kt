package com.pridavio.monaura.feature.settings

/**
 * Only delegates to state.unlock; body matches unlockStateAfterExport exactly.
 */
private suspend fun unlockState(state: TableBackupState) {
    state.unlock()
}
