package com.pridavio.monaura.feature.settings

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CopyUriToCacheFileOnIo(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * Moves the blocking stream copy onto Dispatchers.IO, because the copy itself runs on whatever
     * thread calls it.
     */
    suspend fun execute(): File =
        withContext(Dispatchers.IO) {
            CopyUriToCacheFile(context, uri).execute()
        }
}
