/*
 * A suspending call that passes straight through to openCreate on the state.
 */
package com.pridavio.monaura.feature.settings

internal suspend fun openCreateState(state: TableBackupState) {
    state.openCreate()
}
