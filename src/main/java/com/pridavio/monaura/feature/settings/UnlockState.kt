/*
 * A suspending call that passes straight through to unlock on the state.
 */
package com.pridavio.monaura.feature.settings

internal suspend fun unlockState(state: TableBackupState) {
    state.unlock()
}
