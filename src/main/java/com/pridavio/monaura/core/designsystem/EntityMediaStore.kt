/*
 * Imports images from a content Uri or raw bytes into private storage. Each image is downscaled to
 * a bound set per EntityMediaKind, turned to its EXIF orientation and written as a new PNG whose
 * absolute path is returned. owns and discard limit deletion to files directly in the image
 * directory. reclaimAbandonedImports sweeps that directory, sparing the given paths and those
 * DraftMediaProtection reports. EntityMediaState groups a pending prepared image with loading and
 * error flags.
 */
package com.pridavio.monaura.core.designsystem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/** The largest side, in pixels, an image of each kind is stored at. */
enum class EntityMediaKind(val maxSide: Int) {
    /**
     * maxSide caps the longer side, so a 4000×3000 photo stored as COVER ends up 1600×1200.
     */
    AVATAR(512),
    ICON(512),
    COVER(1600),
    ATTACHMENT(2048),
}

data class EntityMediaState(
    val pending: EntityPreparedImage? = null,
    val loading: Boolean = false,
    val importError: Boolean = false,
)

/**
 * Stores imported images as `<uuid>.png` directly in [imageDirectory]. Blocking: call off the main
 * thread.
 */
class EntityMediaStore(
    private val context: Context,
    private val imageDirectory: File,
) {
    fun prepare(uri: Uri, kind: EntityMediaKind): String =
        prepare(kind) { requireNotNull(context.contentResolver.openInputStream(uri)) }

    fun prepare(bytes: ByteArray, kind: EntityMediaKind): String = prepare(kind) { bytes.inputStream() }

    /**
     * The source is opened three times (bounds, pixels, EXIF), so open must return a fresh stream
     * on every call.
     */
    private fun prepare(kind: EntityMediaKind, open: () -> InputStream): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image")
        // Halve while the image stays at least twice the target, then scale the rest exactly.
        var sample = 1
        // For a 4000 px wide COVER: 4000/2 = 2000 is at least 1600, so sample becomes 2; 4000/4 =
        // 1000 is below 1600, so it stops. The image decodes at about 2000 px, and the next step
        // scales it by 0.8 to 1600.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= kind.maxSide) sample *= 2
        val decoded = open().use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IOException("Not an image")
        // Capping at 1 means an image already within maxSide is never enlarged.
        val scale = minOf(1f, kind.maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation(open))
        }
        val image = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // Throws IllegalStateException when the directory neither exists nor can be created.
        check(imageDirectory.isDirectory || imageDirectory.mkdirs())
        val file = File(imageDirectory, "${UUID.randomUUID()}.png")
        // On a failed write or encode, the partial file is deleted before the error is rethrown,
        // so no half-written PNG stays in the directory.
        try {
            file.outputStream().use { if (!image.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("Could not encode PNG") }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        return file.absolutePath
    }

    /**
     * An unreadable EXIF block falls back to orientation 1, so the image is stored unrotated
     * instead of failing the import.
     */
    private fun rotation(open: () -> InputStream): Float = when (
        runCatching { open().use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) } }.getOrDefault(1)
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }

    /**
     * Compares canonical parent directories, so only files directly in imageDirectory count; files
     * in subfolders or reached through ".." elsewhere are rejected.
     */
    fun owns(path: String): Boolean = File(path).parentFile?.canonicalFile == imageDirectory.canonicalFile

    fun discard(path: String) {
        if (owns(path)) File(path).delete()
    }

    /** Deletes every stored file that is neither in [keep] nor held by a draft. */
    fun reclaimAbandonedImports(keep: Set<String>) {
        // keep must hold absolute paths, because they are compared with each file's absolutePath;
        // every other file in the directory is deleted, whether or not prepare wrote it.
        val held = keep + DraftMediaProtection.paths()
        imageDirectory.listFiles()?.filter { it.isFile && it.absolutePath !in held }?.forEach { it.delete() }
    }
}
