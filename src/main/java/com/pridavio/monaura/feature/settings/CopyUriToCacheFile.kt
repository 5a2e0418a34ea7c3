/*
 * Copies the content behind a URI into a new file in the app cache directory, streaming it in 64
 * KiB chunks and refusing input larger than 4 GiB. If anything fails, the partial file is deleted
 * before the error is rethrown.
 */
package com.pridavio.monaura.feature.settings

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

class CopyUriToCacheFile(
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun execute(): File {
        // The random UUID gives each call its own file, so copies running at once do not overwrite
        // each other.
        val dest = File(context.cacheDir, "table-input-${UUID.randomUUID()}.monaura")
        try {
            val limit = 4L * 1024L * 1024L * 1024L
            var written = 0L
            // Throws IllegalArgumentException when the resolver returns no stream, and the catch
            // block below still removes the destination file.
            val input = requireNotNull(context.contentResolver.openInputStream(uri))
            input.use { inputStream ->
                dest.outputStream().use { outputStream ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val bytesRead = inputStream.read(buffer)
                        if (bytesRead < 0) break
                        written += bytesRead
                        // The total is checked before each write, so the file never holds more
                        // than 4294967296 bytes. The chunk that would cross that limit throws
                        // instead.
                        require(written <= limit)
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            return dest
        } catch (error: Exception) {
            dest.delete()
            throw error
        }
    }
}
