/*
 * Reads text from a screenshot with ML Kit and returns a reading of text regions whose bounds are
 * fractions of the image size. readRegions holds a mutex for the whole run. It does a full-page
 * pass through recognizeRegions, then crops, enlarges and re-reads up to two large numeric regions
 * and up to three word regions with focusedRead. It then marks confirmed or uncertain amounts and
 * uncertain labels, and may run a second full-page pass in a fallback script. The dedupe set and
 * the text-length counter are shared by both full-page passes. The per-script recognizer cache is
 * only reached while the mutex is held.
 */
package com.pridavio.monaura.screenshot

import android.graphics.Bitmap
import android.graphics.Rect

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.text.Normalizer

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object ScreenshotOcr {
    /**
     * Serializes whole readRegions runs; the plain mutable client map below is only used from
     * inside this lock.
     */
    private val mutex = Mutex()
    private val clients = mutableMapOf<ScreenshotScript, TextRecognizer>()

    /**
     * Creates a recognizer the first time a script is requested and reuses it for every later call
     * with that script.
     */
    private fun client(script: ScreenshotScript): TextRecognizer = clients.getOrPut(script) {
        when (script) {
            ScreenshotScript.LATIN -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            ScreenshotScript.CHINESE -> TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            ScreenshotScript.JAPANESE -> TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
            ScreenshotScript.KOREAN -> TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
        }
    }

    suspend fun read(bitmap: Bitmap, hints: String = ""): String = readRegions(bitmap, hints).text

    /**
     * NonCancellable lets the run and the recycling in finally complete even if the caller is
     * cancelled. It throws ScreenshotException(OCR) when the final reading has no text.
     */
    suspend fun readRegions(bitmap: Bitmap, hints: String = ""): ScreenshotReading = withContext(Dispatchers.Default + NonCancellable) {
        mutex.withLock {
            val started = android.os.SystemClock.elapsedRealtime()
            // Downscale so that the longer side is at most 1920 px.
            val scale = minOf(1920f / maxOf(bitmap.width, bitmap.height), 1f)
            // A 3000x1500 screenshot gives scale 0.64, so it becomes 1920x960; smaller images are
            // used as they are.
            val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true) else bitmap
            try {
                val regions = mutableListOf<ScreenshotTextRegion>()
                val total = Ref.IntRef()
                // Holds (8 px band, normalized text) keys for lines already read, so the fallback
                // pass does not add them again.
                val read = mutableSetOf<Pair<Int, String>>()
                val primary = ScreenshotOcrPolicy.primary(hints)
                val text = recognizeRegions(scaled, read, total, regions, primary)
                // Matches one signed number whose digit groups are separated by dots, commas,
                // apostrophes or spaces, so "1 234,56" counts as a single match.
                val numeric = Regex("[-+−]?\\d+(?:[.,'’\\u00a0\\u202f ]\\d+)*")
                val reading = regions.toReading()
                val candidates = reading.regions.filter {
                    // A candidate must start below the top 8% of the image, be at least 2.5% of
                    // the image tall and 1.3 times the body text height, hold exactly one number
                    // with 1 to 12 digits; the two tallest are kept.
                    it.bounds.top > .08f && it.bounds.height >= maxOf(.025f, reading.bodyHeight * 1.3f) &&
                        numeric.findAll(it.text).count() == 1 && it.text.count(Char::isDigit) in 1..12
                }.sortedByDescending { it.bounds.height }.take(2)
                candidates.forEach { traced ->
                    val larger = 64
                    // Each candidate is read twice: in Latin at a 48 px glyph height and in the
                    // primary script at 64 px, even when the primary script is Latin.
                    val scripts = listOf(ScreenshotScript.LATIN to 48, primary to larger)
                    val readings = scripts.map { (script, height) ->
                        val unitLabels = reading.regions.filter { it !== traced && it.text.none(Char::isDigit) }
                        val scripted = unitLabels.filter { if (script == ScreenshotScript.LATIN) it.text.any { char -> char in 'a'..'z' || char in 'A'..'Z' } else ScreenshotOcrPolicy.script(it.text) == script }
                        // Picks the digit-free region whose top-left corner is nearest by summed
                        // distance, preferring one in the script being read, so the crop takes in
                        // that label as context.
                        val label = (scripted.ifEmpty { unitLabels }).minByOrNull {
                            kotlin.math.abs(it.bounds.top - traced.bounds.top) + kotlin.math.abs(it.bounds.left - traced.bounds.left)
                        }?.bounds
                        focusedRead(bitmap, traced.bounds, script, height, label)
                    }
                    val refined = ScreenshotAmountRefinement.consensus(traced.text, readings)
                    // The lookup is by equality; if the candidate is not found, regions keeps it
                    // unchanged.
                    val index = regions.indexOf(traced)
                    if (index >= 0) regions[index] = traced.copy(confirmedAmount = refined.value, uncertainAmount = refined.uncertain)
                }
                // Keeps at most three digit-free words in a detected script that are not known
                // amount context and sit in the top quarter or near a numeric candidate.
                val words = reading.regions.filter {
                    it.text.none(Char::isDigit) && ScreenshotOcrPolicy.script(it.text) != null &&
                        !ScreenshotParser.knownAmountContext(it.text) &&
                        (it.bounds.top < .25f || candidates.any { amount -> it.bounds.nearLabel(amount.bounds) })
                }.take(3)
                words.forEach { word ->
                    val script = ScreenshotOcrPolicy.script(word.text) ?: primary
                    val small = focusedRead(bitmap, word.bounds, script, 64).trim()
                    val large = focusedRead(bitmap, word.bounds, script, 96).trim()
                    // When the 64 px and 96 px reads agree but differ from the first read, the new
                    // text is added as an extra region with no spans, because the old character
                    // offsets no longer apply; the original region stays.
                    if (small.isNotBlank() && ScreenshotMatcher.normalize(small) == ScreenshotMatcher.normalize(large) && ScreenshotMatcher.normalize(small) != ScreenshotMatcher.normalize(word.text)) regions.add(word.copy(text = small, spans = emptyList()))
                    val stable = small.isNotBlank() && ScreenshotMatcher.normalize(small) == ScreenshotMatcher.normalize(large) && ScreenshotParser.knownAmountContext(small)
                    // A word of 2 to 4 characters is flagged uncertain unless both focused reads
                    // agree and are known amount context.
                    if (word.text.length in 2..4 && !stable) {
                        val flaggedIndex = regions.indexOf(word)
                        if (flaggedIndex >= 0) regions[flaggedIndex] = word.copy(uncertainLabel = true)
                    }
                }
                val fallback = ScreenshotOcrPolicy.fallback(primary, text, ScreenshotParser.parse(regions.toReading()).amount.isNotBlank())
                // Appends to regions through the shared dedupe set and length counter; its
                // returned text is not used.
                if (fallback != null) recognizeRegions(scaled, read, total, regions, fallback)
                regions.toReading().takeIf { it.text.isNotBlank() }
                    ?: throw ScreenshotException(ScreenshotFailure.OCR)
            } finally {
                // Only the downscaled copy made here is recycled, never the caller's bitmap.
                if (scaled !== bitmap) scaled.recycle()
            }
        }
    }

    /**
     * Works on the full-resolution bitmap; the normalized bounds map onto it directly. Returns an
     * empty string when no recognized line overlaps the target.
     */
    private suspend fun focusedRead(bitmap: Bitmap, bounds: ScreenshotBounds, script: ScreenshotScript, glyphHeight: Int, context: ScreenshotBounds? = null): String {
        // The padding is half the region's pixel height, at least 4 px: a 40 px tall region gets
        // 20 px on each side.
        val pad = (bounds.height * bitmap.height * .5f).toInt().coerceAtLeast(4)
        val source = context?.let { it.union(bounds) } ?: bounds
        val left = (source.left * bitmap.width - pad).toInt().coerceIn(0, bitmap.width - 1)
        val top = (source.top * bitmap.height - pad).toInt().coerceIn(0, bitmap.height - 1)
        val right = (source.right * bitmap.width + pad).toInt().coerceIn(left + 1, bitmap.width)
        val bottom = (source.bottom * bitmap.height + pad).toInt().coerceIn(top + 1, bitmap.height)
        val crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
        // For that 40 px region at glyph height 64, the crop is scaled by 1.6, unless this would
        // make it wider than 2048 px. Large text can give a factor below 1.
        val wanted = glyphHeight / maxOf(bitmap.height * bounds.height, 1f)
        val upscale = minOf(wanted, 2048f / crop.width)
        val scaled = Bitmap.createScaledBitmap(crop, (crop.width * upscale).toInt().coerceAtLeast(1), (crop.height * upscale).toInt().coerceAtLeast(1), true)
        return try {
            val visual = process(client(script), InputImage.fromBitmap(scaled, 0))
            // The target rectangle is the region's own box, moved into the scaled crop's
            // coordinates without the padding or the context label.
            val target = android.graphics.RectF((bounds.left * bitmap.width - left) * upscale, (bounds.top * bitmap.height - top) * upscale, (bounds.right * bitmap.width - left) * upscale, (bounds.bottom * bitmap.height - top) * upscale)
            // Pick the line that overlaps the target area the most.
            visual.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                val box = line.boundingBox ?: return@mapNotNull null
                // This is the intersection area of the line box and the target; it is zero when
                // they do not overlap.
                val area = maxOf(minOf(target.right, box.right.toFloat()) - maxOf(target.left, box.left.toFloat()), 0f) * maxOf(minOf(target.bottom, box.bottom.toFloat()) - maxOf(target.top, box.top.toFloat()), 0f)
                if (area > 0f) line.text to area else null
            }.maxByOrNull { it.second }?.first.orEmpty()
        } catch (e: ScreenshotException) {
            // A failed recognition yields an empty reading; other errors propagate.
            ""
        } finally {
            // These checks skip a bitmap that a create call returned unchanged, so the caller's
            // bitmap is never recycled.
            if (scaled !== crop && scaled !== bitmap) scaled.recycle()
            if (crop !== bitmap) crop.recycle()
        }
    }

    /**
     * Adapts the recognizer task to a suspend call. Failures are wrapped as
     * ScreenshotException(OCR), and a result arriving after cancellation is ignored.
     */
    private suspend fun process(recognizer: TextRecognizer, image: InputImage): Text = suspendCancellableCoroutine { continuation ->
        recognizer.process(image)
            .addOnSuccessListener { text -> if (continuation.isActive) continuation.resume(text) }
            .addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(ScreenshotException(ScreenshotFailure.OCR, it)) }
    }

    private suspend fun recognizeRegions(
        bitmap: Bitmap,
        read: MutableSet<Pair<Int, String>>,
        total: Ref.IntRef,
        regions: MutableList<ScreenshotTextRegion>,
        script: ScreenshotScript,
    ): String {
        val text = process(client(script), InputImage.fromBitmap(bitmap, 0))
        for (block in text.textBlocks) for (line in block.lines) {
            val box = line.boundingBox ?: continue
            val key = ScreenshotMatcher.normalize(line.text)
            // Skip lines already read in the same or an adjacent 8 px band.
            if ((-1..1).any { (box.top / 8 + it to key) in read }) continue
            read += box.top / 8 to key
            // NFKC folds compatibility forms such as full-width digits into plain ones before the
            // spans are measured.
            val visible = Normalizer.normalize(line.text, Normalizer.Form.NFKC).trim()
            var offset = 0
            val spans = mutableListOf<ScreenshotTextSpan>()
            line.elements.forEach { element ->
                val value = Normalizer.normalize(element.text, Normalizer.Form.NFKC)
                // Each element is searched from the end of the previous match, so repeated words
                // map to successive occurrences; an element that is not found gets no span.
                val position = visible.indexOf(value, offset)
                val box = element.boundingBox
                if (position >= 0 && box != null) {
                    val span = ScreenshotTextSpan(position, position + value.length, bitmap.toBounds(box))
                    offset = span.end
                    spans += span
                }
            }
            // Cap the total amount of recognised text.
            if (total.element + visible.length <= 50000) {
                // A line that would push the total past the cap is dropped, but later shorter
                // lines can still fit.
                regions += ScreenshotTextRegion(visible, bitmap.toBounds(box), spans)
                total.element += visible.length
            }
        }
        // This is the recognizer's full text for the pass, including lines skipped as duplicates
        // or over the cap.
        return text.text
    }

    /**
     * Converts pixel bounds to fractions of this bitmap's size, so they also apply to the unscaled
     * original.
     */
    private fun Bitmap.toBounds(rect: Rect): ScreenshotBounds = ScreenshotBounds(
        rect.left.toFloat() / width,
        rect.top.toFloat() / height,
        rect.right.toFloat() / width,
        rect.bottom.toFloat() / height,
    )

    /**
     * Orders regions top to bottom, then left to right, so the reading follows the page.
     */
    private fun List<ScreenshotTextRegion>.toReading(): ScreenshotReading = ScreenshotReading(sortedWith(compareBy({ it.bounds.top }, { it.bounds.left })))
}
