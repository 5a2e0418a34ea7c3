/*
 * Imports a table backup from a URI. It first resolves the URI's display name on the IO
 * dispatcher. It then passes that name to state.importFile, together with a block that copies the
 * URI into a cache file on IO.
 */
package com.pridavio.monaura.feature.settings

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImportTableBackup(
    private val state: TableBackupState,
    private val uri: Uri,
    private val context: Context,
) {
    suspend fun execute() {
        val displayName =
            withContext(Dispatchers.IO) {
                QueryDisplayName(uri, context).execute()
            }
        state.importFile(displayName) {
            CopyUriToCacheFileOnIo(context, uri).execute()
        }
    }
}
