/*
 * With every default the state has no snapshot, no error, no imported sound id, and busy is false.
 */
package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.ReminderSnapshot

data class ReminderUiState(
    val snapshot: ReminderSnapshot? = null,
    val busy: Boolean = false,
    val error: Boolean = false,
    val importedSoundId: String? = null,
)
