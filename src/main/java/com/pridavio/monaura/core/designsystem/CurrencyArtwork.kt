/*
 * Shows and loads denomination artwork, decoding a custom image file when one exists and a bundled
 * asset otherwise, with decoded bitmaps kept in one shared memory cache bounded by size. The
 * composable starts from whatever the cache already holds for the key, then decodes on the IO
 * dispatcher and swaps in the result. While no bitmap is available it shows the currency name and
 * value as text. The suspend loader follows the same path for callers outside composition.
 */
package com.pridavio.monaura.core.designsystem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.pridavio.monaura.core.domain.CurrencyDenomination
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CurrencyArtwork(
    denomination: CurrencyDenomination,
    customImagePath: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current.applicationContext
    // A path that does not name an existing regular file counts as no custom image, so the
    // built-in asset is used instead.
    val customImage = customImagePath?.let(::File)?.takeIf(File::isFile)
    val imageKey = CurrencyArtworkImages.key(
        denominationId = denomination.id,
        customImageFile = customImage,
    )
    val cachedBitmap = CurrencyArtworkImages.cached(imageKey)
    // Keyed on imageKey, so the load restarts when the denomination or the custom file changes; on
    // a cache hit the first frame already shows the image.
    val artworkBitmap by produceState<Bitmap?>(
        initialValue = cachedBitmap,
        imageKey,
    ) {
        value = withContext(Dispatchers.IO) {
            CurrencyArtworkImages.load(
                context = context,
                denominationId = denomination.id,
                customImageFile = customImage,
            )
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        if (artworkBitmap != null) {
            Image(
                bitmap = artworkBitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Shown both while loading and when load returns null because no artwork exists.
            Text("${denomination.currency.name} ${denomination.value}")
        }
    }
}

suspend fun loadCurrencyArtworkBitmap(
    context: Context,
    denomination: CurrencyDenomination,
    customImagePath: String?,
): Bitmap? =
    withContext(Dispatchers.IO) {
        val customImage = customImagePath?.let(::File)?.takeIf(File::isFile)
        CurrencyArtworkImages.load(context.applicationContext, denomination.id, customImage)
    }

/**
 * Decoded denomination artwork, cached by denomination and custom file (its path, size and
 * modification time, so a replaced file is read again). Built-in artwork is the asset
 * `currency/<id>.jpg` for notes and `.png` for the rest; null when neither exists.
 */
object CurrencyArtworkImages {
    /**
     * Capacity is in bytes, because sizeOf reports each bitmap's byteCount; for example, a
     * 1000×600 bitmap at 4 bytes per pixel takes 2,400,000 of the 24 MiB.
     */
    private val images = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * Without a custom file the key is just the id, so built-in artwork never shares an entry with
     * a custom image.
     */
    fun key(denominationId: String, customImageFile: File?): String =
        customImageFile?.let { "$denominationId|${it.absolutePath}|${it.length()}|${it.lastModified()}" } ?: denominationId

    fun cached(key: String): Bitmap? = images.get(key)

    /** Total bytes of the cached bitmaps. */
    fun size(): Int = images.size()

    /** Blocking: call off the main thread. */
    fun load(context: Context, denominationId: String, customImageFile: File?): Bitmap? {
        val key = key(denominationId, customImageFile)
        images.get(key)?.let { return it }
        val bitmap = if (customImageFile != null) {
            BitmapFactory.decodeFile(customImageFile.path)
        } else {
            // For example, the id usd_note_100 is read from currency/usd_note_100.jpg.
            val extension = if ("_note_" in denominationId) "jpg" else "png"
            // A missing asset makes open throw, and runCatching turns that into null.
            runCatching {
                context.assets.open("currency/$denominationId.$extension").use(BitmapFactory::decodeStream)
            }.getOrNull()
        }
        // Null results are not cached, so missing artwork is looked up again on every load.
        return bitmap?.also { images.put(key, it) }
    }
}
