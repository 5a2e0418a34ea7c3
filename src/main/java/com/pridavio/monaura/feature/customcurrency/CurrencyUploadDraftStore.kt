package com.pridavio.monaura.feature.customcurrency

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * App-private files holding picked images until they are saved or dismissed.
 */
class CurrencyUploadDraftStore(context: Context) {
    private val directory = File(context.applicationContext.filesDir, "custom_currency_drafts")

    fun write(bytes: ByteArray): String {
        directory.mkdirs()
        val file = File(directory, "${UUID.randomUUID()}.draft")
        file.writeBytes(bytes)
        return file.absolutePath
    }

    fun read(path: String): ByteArray = File(path).readBytes()

    fun discard(path: String?) {
        if (path != null) File(path).delete()
    }

    // Deletes every draft file whose path is not kept.
    fun removeUnowned(keep: Set<String>) {
        directory.listFiles().orEmpty().filter { it.absolutePath !in keep }.forEach(File::delete)
    }
}
