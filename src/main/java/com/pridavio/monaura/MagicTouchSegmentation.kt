/*
 * Cuts the main subject out of an encoded image and returns it as PNG bytes. It prepares the
 * image, loads the TFLite model from assets, and runs one inference per prompt list. Each 512x512
 * score output becomes a SubjectMask. The mask with the largest coverage inside the allowed range
 * is applied, then trimmed and encoded.
 */
package com.pridavio.monaura

import android.content.Context
import com.pridavio.monaura.feature.customcurrency.encodeCurrencyPng
import com.pridavio.monaura.feature.customcurrency.prepareCurrencyImage
import com.pridavio.monaura.feature.customcurrency.trimCurrencySubject
import org.tensorflow.lite.Interpreter
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MagicTouchSegmentation {
    private const val MODEL = "magic_touch.tflite"
    /**
     * A mask is kept only if its coverage falls in this inclusive range, so 0.02 or 0.99 is
     * dropped.
     */
    private const val MIN_COVERAGE = 0.04
    private const val MAX_COVERAGE = 0.97

    // Point prompts in normalized image coordinates; each list is tried as one segmentation pass.
    private val prompts = listOf(
        listOf(0.5f to 0.5f),
        listOf(0.35f to 0.5f, 0.5f to 0.5f, 0.65f to 0.5f)
    )

    fun isolate(context: Context, source: ByteArray): ByteArray {
        val bitmap = prepareCurrencyImage(source, 1024).bitmap
        val model = context.assets.open(MODEL).use { input ->
            val bytes = input.readBytes()
            // The put call leaves the position at the end, so rewind lets the interpreter read
            // from byte 0.
            ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).also { it.rewind() }
        }
        val masks = Interpreter(model, Interpreter.Options().setNumThreads(4)).use { interpreter ->
            val pixels = MagicTouchInput.pixels(bitmap)
            prompts.map { prompt ->
                val output = ByteBuffer.allocateDirect(
                    512 * 512 * 4
                ).order(ByteOrder.nativeOrder())
                interpreter.run(MagicTouchInput.tensor(pixels, prompt), output)
                // Resets the position to 0 so the float view starts at the first score.
                output.rewind()
                val scores = FloatArray(512 * 512)
                output.asFloatBuffer().get(scores)
                SubjectMask.from(scores, 512, 512)
            }
        }
        // With coverages 0.02 and 0.30, only 0.30 passes and is chosen; if none pass, error throws
        // IllegalStateException.
        val mask = masks.filter { it.coverage in MIN_COVERAGE..MAX_COVERAGE }
            .maxByOrNull(SubjectMask::coverage)
            ?: error("No foreground subject")
        return encodeCurrencyPng(trimCurrencySubject(mask.applyTo(bitmap)))
    }
}
