/*
 * Writes a backup by handing the state a callback that copies the given file into the chosen
 * document on the IO dispatcher.
 */
package com.pridavio.monaura.feature.settings

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(
    state: TableBackupState,
    context: Context,
    uri: Uri
) {
    state.save { file ->
        withContext(Dispatchers.IO) {
            // Mode "wt" truncates any existing content, and a null stream throws instead of being
            // skipped.
            requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output)
                }
            }
        }
    }
}
