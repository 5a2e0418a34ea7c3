package com.pridavio.monaura.core.designsystem

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the stored image at [path], decoded off the main thread. Without an image (no path, or one
 * that cannot be read) [fallback] is shown; by default that is [fallbackIcon] for a missing path and
 * [fallbackLabel] for an unreadable image.
 */
@Composable
fun EntityMediaImage(
    path: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    fallbackLabel: (@Composable () -> Unit)? = null,
    fallbackIcon: (@Composable () -> Unit)? = null,
    fallback: @Composable () -> Unit = { if (path == null) fallbackIcon?.invoke() else fallbackLabel?.invoke() },
) {
    // Null while the first load runs; a failed result means there is nothing to show.
    val image by produceState<Result<ImageBitmap>?>(null, path) {
        value = runCatching {
            withContext(Dispatchers.IO) { requireNotNull(BitmapFactory.decodeFile(requireNotNull(path))).asImageBitmap() }
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val loaded = image?.getOrNull()
        if (loaded != null) {
            Image(loaded, null, Modifier.fillMaxSize(), contentScale = contentScale)
        } else if (image != null || path == null) {
            fallback()
        }
    }
}
