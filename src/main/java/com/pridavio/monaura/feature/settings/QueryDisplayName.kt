/*
 * Looks up a URI's display name through the content resolver.
 */
package com.pridavio.monaura.feature.settings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

class QueryDisplayName(
    private val uri: Uri,
    private val context: Context,
) {
    suspend fun execute(): String {
        val display =
            runCatching {
                // A thrown error, a null cursor, no first row or a null value all fall back to
                // lastPathSegment, and to an empty string when that is null.
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        return display
    }
}
