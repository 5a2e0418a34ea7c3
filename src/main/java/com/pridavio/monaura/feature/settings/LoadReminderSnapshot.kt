/*
 * Loads the reminder snapshot and turns any thrown failure into a null result instead of
 * propagating it.
 */
package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.ReminderRepository
import com.pridavio.monaura.core.domain.ReminderSnapshot

internal suspend fun loadReminderSnapshot(repository: ReminderRepository): ReminderSnapshot? {
    return runCatching { repository.load() }.getOrNull()
}
