/*
 * Keeps user-supplied images for currency denominations as files in an app-private directory, one
 * file per denomination named by its fileName. saveImage decodes with power-of-two sampling,
 * scales to the denomination's target size, and either flattens notes onto white as JPEG or keeps
 * alpha as PNG. It then writes a temporary file and moves it over the destination. Successful
 * saves and deletes, and every resetAll, notify CurrencyArtworkChanges; imagePath and the final
 * publish step check proAccess.isPro.
 */
package com.pridavio.monaura.core.database

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.pridavio.monaura.core.domain.CurrencyArtworkChanges
import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.CustomCurrencyStorageUsage
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.model.CurrencyCode
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-private custom currency image storage with validation, downsampling, and alpha handling.
 */
class AndroidCustomCurrencyRepository(
    context: Context,
    private val proAccess: ProAccess = ProAccess { true },
) : CustomCurrencyRepository {
    private val directory = File(context.filesDir, DIRECTORY_NAME)

    // Non-Pro callers get null even when a file exists, so stored images stay on disk but are
    // hidden.
    override fun imagePath(denomination: CurrencyDenomination): String? =
        if (proAccess.isPro) {
            fileFor(denomination).takeIf(File::isFile)?.absolutePath
        } else {
            null
        }

    override fun customizedIds(currency: CurrencyCode): Set<String> {
        // For a currency named USD the prefix is "usd_"; ROOT keeps the lowercasing independent of
        // device locale, and ids come back without extension.
        val prefix = "${currency.name.lowercase(Locale.ROOT)}_"
        return imageFiles()
            .map(File::nameWithoutExtension)
            .filter { it.startsWith(prefix) }
            .toSet()
    }

    override fun storageUsage(): CustomCurrencyStorageUsage {
        // Only jpg and png files count, so leftover .tmp files are excluded from the totals.
        val files = imageFiles()
        return CustomCurrencyStorageUsage(
            imageCount = files.size,
            totalBytes = files.sumOf(File::length),
        )
    }

    override suspend fun saveImage(
        denomination: CurrencyDenomination,
        sourceBytes: ByteArray,
        preservingTransparency: Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        proAccess.requirePro()
        // Empty input and anything over 20 MiB are rejected before any decoding.
        if (sourceBytes.isEmpty() || sourceBytes.size > MAX_SOURCE_BYTES) return@withContext false
        val sampled = decodeSampled(sourceBytes, denomination.targetWidth, denomination.targetHeight)
            ?: return@withContext false
        // The early return skips the shared cleanup below, so the sampled bitmap is recycled here
        // when scaling throws.
        val scaled = runCatching {
            Bitmap.createScaledBitmap(
                sampled,
                denomination.targetWidth,
                denomination.targetHeight,
                true,
            )
        }.getOrNull().also { if (it == null) sampled.recycle() } ?: return@withContext false
        // Only notes without preserved transparency are flattened; everything else keeps alpha and
        // is written as PNG at quality 100.
        val shouldFlatten = denomination.kind == CurrencyDenominationKind.NOTE && !preservingTransparency
        val output = if (shouldFlatten) {
            Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888).also { flattened ->
                Canvas(flattened).apply {
                    // The white fill comes first so transparent pixels end up white, since JPEG
                    // has no alpha channel.
                    drawColor(Color.WHITE)
                    drawBitmap(scaled, 0f, 0f, null)
                }
            }
        } else {
            scaled
        }
        directory.mkdirs()
        val destination = fileFor(denomination)
        // The temporary file sits in the same directory as the destination, so the move stays
        // within one filesystem.
        val temporary = File(directory, "${denomination.fileName}.tmp")
        val saved = runCatching {
            val wrote = FileOutputStream(temporary).buffered().use { stream ->
                output.compress(
                    if (shouldFlatten) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                    if (shouldFlatten) 80 else 100,
                    stream,
                )
            }
            // Pro access is checked again after encoding, so an image is not published if access
            // lapsed meanwhile.
            if (wrote && proAccess.isPro) {
                val replaced = runCatching {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                }
                (if (replaced.isFailure) {
                    runCatching {
                        Files.move(
                            temporary.toPath(),
                            destination.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                } else {
                    replaced
                }).isSuccess
            } else {
                false
            }
        }.getOrDefault(false)
        // Any failure, including a thrown exception, leaves no temporary file behind.
        if (!saved) temporary.delete()
        // Identity checks prevent recycling one bitmap twice when a step returned its input
        // unchanged.
        if (output !== scaled) output.recycle()
        if (scaled !== sampled) scaled.recycle()
        sampled.recycle()
        // On failure requirePro runs again, so a save lost to revoked access goes through that
        // call instead of only returning false.
        if (!saved) proAccess.requirePro()
        if (saved) CurrencyArtworkChanges.changed()
        saved
    }

    override suspend fun deleteImage(denomination: CurrencyDenomination): Boolean =
        withContext(Dispatchers.IO) {
            val file = fileFor(denomination)
            // A missing file counts as deleted.
            val deleted = !file.exists() || file.delete()
            if (deleted) CurrencyArtworkChanges.changed()
            deleted
        }

    override suspend fun resetAll(): Boolean = withContext(Dispatchers.IO) {
        // Non-file entries count as success, and a missing directory yields true; the change
        // notice is sent even when some deletions fail.
        val deleted = directory.listFiles()
            ?.map { file -> !file.isFile || file.delete() }
            .orEmpty()
            .all { it }
        CurrencyArtworkChanges.changed()
        deleted
    }

    private fun fileFor(denomination: CurrencyDenomination): File =
        File(directory, denomination.fileName)

    private fun imageFiles(): List<File> =
        directory.listFiles().orEmpty().filter { file ->
            file.isFile && file.extension.lowercase(Locale.ROOT) in setOf("jpg", "png")
        }

    // For a 4000x3000 source and a 600x400 target the loop doubles 1→2→4 and stops at 8 because
    // 4000/8 = 500 < 600, so decoding gives about 1000x750 and stays at or above the target in
    // both dimensions.
    private fun decodeSampled(bytes: ByteArray, targetWidth: Int, targetHeight: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds pass allocates no pixels; a non-positive size means the bytes could not be
        // read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (
            bounds.outWidth / (sampleSize * 2) >= targetWidth &&
            bounds.outHeight / (sampleSize * 2) >= targetHeight
        ) {
            sampleSize *= 2
        }
        return runCatching {
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                },
            )
        }.getOrNull()
    }

    private companion object {
        const val DIRECTORY_NAME = "custom_currency"
        const val MAX_SOURCE_BYTES = 20 * 1024 * 1024
    }
}
