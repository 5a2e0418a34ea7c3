/*
 * Writes a receipt bitmap as a PNG into a cache subfolder and turns that file into a content URI
 * through the app's FileProvider. It then opens a share chooser with a send intent that grants
 * read access to the URI. share does the write and the URI lookup on the IO dispatcher, then
 * starts the chooser once they return. Each write first deletes files in the folder that are older
 * than a day.
 */
package com.pridavio.monaura.core.designsystem

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReceiptImageShare {
    suspend fun share(context: Context, bitmap: Bitmap) {
        // The file write and the URI lookup run off the caller's thread.
        val uri = withContext(Dispatchers.IO) {
            val receipt = write(context, bitmap)
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                receipt,
            )
        }
        context.startActivity(
            Intent.createChooser(
                createSendIntent(uri),
                context.getString(R.string.receipt_share),
            ),
        )
    }

    fun write(context: Context, bitmap: Bitmap): File {
        val directory = File(context.cacheDir, "shared_receipts")
        // The exists check comes first, so an existing folder is not treated as a failed mkdirs.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Could not create share directory")
        }
        // 24 × 60 × 60 × 1000 = 86,400,000 ms. A null listing skips cleanup, and failed deletes
        // are ignored.
        directory.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 24L * 60L * 60L * 1_000L }
            ?.forEach { it.delete() }
        val receipt = File(
            directory,
            "monaura_transaction_${System.currentTimeMillis()}.png",
        )
        FileOutputStream(receipt).use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw IOException("Could not encode PNG")
            }
        }
        return receipt
    }

    fun createSendIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Putting the URI in clipData as well lets the read-permission flag cover it.
        clipData = ClipData.newRawUri("Monaura receipt", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
