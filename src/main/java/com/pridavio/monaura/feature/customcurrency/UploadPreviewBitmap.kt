/*
 * Picks the upload preview bitmap from Compose state. When the flag is set, it uses the decoded
 * subject-isolated bytes; otherwise it uses the prepared image's bitmap.
 */
package com.pridavio.monaura.feature.customcurrency

import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlin.Result

internal class UploadPreviewBitmap(
    private val useSubjectState: MutableState<Boolean>,
    private val processedState: State<Result<ByteArray>?>,
    private val preparedState: State<Result<PreparedCurrencyImage>?>,
) {
    operator fun invoke(): ImageBitmap? {
        // Only the flag's value is read here; this MutableState is never written by this class.
        val useSubjectProcessedImage = useSubjectState.value
        return if (useSubjectProcessedImage) {
            // Falls back to the prepared image when the isolated subject is missing or can't be decoded.
            processedState.value
                ?.getOrNull()
                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                ?: preparedState.value?.getOrNull()?.bitmap?.asImageBitmap()
        } else {
            // A missing or failed preparation result yields null rather than throwing.
            preparedState.value?.getOrNull()?.bitmap?.asImageBitmap()
        }
    }
}
