/*
 * Asks the state to build a backup and, only if that left an output, sets the exporting flag and
 * opens the save dialog.
 */
package com.pridavio.monaura.feature.settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import android.net.Uri
import java.time.LocalDate

internal suspend fun createExport(
    state: TableBackupState,
    save: ManagedActivityResultLauncher<String, Uri?>,
    exporting: MutableState<Boolean>
) {
    state.create()
    if (state.output != null) {
        exporting.value = true
        // The suggested name carries today's ISO date, for example Monaura-2024-05-01.monaura.
        save.launch("Monaura-${LocalDate.now()}.monaura")
    }
}
