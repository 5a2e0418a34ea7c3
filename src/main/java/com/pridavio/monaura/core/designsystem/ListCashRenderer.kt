/*
 * Draws the notes and coins that TransactionListCash.plan gives for an amount into an ARGB bitmap
 * at the key's density, and keeps the results in a 16 MiB LRU cache keyed by repository and Key.
 * image returns a cached bitmap or renders one on Dispatchers.IO and caches it, and prepare warms
 * the cache for several keys. displayImage lets a row keep showing a bitmap from an older revision
 * until the new one is cached. Counters for renders and artwork file reads feed statistics along
 * with both cache sizes.
 */
package com.pridavio.monaura.core.designsystem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.LruCache
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.TransactionListCash
import com.pridavio.monaura.core.model.CurrencyCode
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the cash of a history row, TransactionListCash.plan drawn into 120×50 dp, and caches the
 * bitmaps per repository and key. Custom artwork is used only for pro keys.
 */
internal object ListCashRenderer {
    /**
     * Every field is part of the cache identity, so a change of revision, density or pro flag
     * produces a separate entry.
     */
    data class Key(
        val amount: String,
        val code: String,
        val density: Float,
        val revision: Long,
        val pro: Boolean,
    )

    /**
     * Cost is counted in bytes via byteCount. At density 3, one 120×50 dp image is 360×150 px at 4
     * bytes, or 216,000 bytes, so about 77 fit.
     */
    private val images = object : LruCache<Pair<CustomCurrencyRepository?, Key>, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: Pair<CustomCurrencyRepository?, Key>, value: Bitmap) = value.byteCount
    }
    private val renders = AtomicInteger()
    private val fileReads = AtomicInteger()

    fun cachedImage(key: Key, repository: CustomCurrencyRepository?): Bitmap? = images.get(repository to key)

    /** The image of [key], else one cached for the same row under an earlier revision. */
    fun displayImage(key: Key, repository: CustomCurrencyRepository?): Bitmap? =
        cachedImage(key, repository) ?: images.snapshot().entries.lastOrNull { (cached, _) ->
            cached.first == repository && cached.second.copy(revision = key.revision) == key
        }?.value

    /**
     * distinct skips duplicate keys; the keys are rendered one after another, each waiting for the
     * previous one to finish.
     */
    suspend fun prepare(context: Context, keys: List<Key>, repository: CustomCurrencyRepository?) {
        keys.distinct().forEach { image(context, it, repository) }
    }

    /**
     * A failed render, such as an unparseable amount or an unknown code, yields null and is not
     * cached, so the next call tries again. Two concurrent calls for one key can both render, and
     * the later put replaces the earlier entry.
     */
    suspend fun image(context: Context, key: Key, repository: CustomCurrencyRepository?): Bitmap? =
        cachedImage(key, repository) ?: withContext(Dispatchers.IO) {
            runCatching { render(context, key, repository) }.getOrNull()
        }?.also { images.put(repository to key, it) }

    fun statistics() = TransactionCashStatistics(
        compositeBytes = images.size(),
        artworkBytes = CurrencyArtworkImages.size(),
        renders = renders.get(),
        fileReads = fileReads.get(),
    )

    private fun render(context: Context, key: Key, repository: CustomCurrencyRepository?): Bitmap {
        val plan = TransactionListCash.plan(BigDecimal(key.amount), CurrencyCode.valueOf(key.code))
        // The bitmap is WIDTH×HEIGHT dp times density in pixels; the canvas scale below lets all
        // later layout be written in dp.
        val bitmap = Bitmap.createBitmap(
            (TransactionListCash.WIDTH * key.density).roundToInt(),
            (TransactionListCash.HEIGHT * key.density).roundToInt(),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        canvas.scale(key.density, key.density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val notes = plan.pieces.count { it.kind == CurrencyDenominationKind.NOTE }
        // Notes fan out from the left, 6 dp apart; coins follow in a row, COIN_STEP apart or closer
        // so the last one still fits.
        val coinStart = if (notes > 0) 8f + (notes - 1) * 6f + TransactionListCash.NOTE_WIDTH else 4f
        val coins = plan.pieces.size - notes
        // The step shrinks when needed so the last coin ends 2 dp before the right edge; with one
        // coin, the step is never used.
        val coinStep = if (coins > 1) {
            minOf(TransactionListCash.COIN_STEP, (TransactionListCash.WIDTH - 2f - TransactionListCash.COIN_SIZE - coinStart) / (coins - 1))
        } else 0f
        var placedNotes = 0
        var placedCoins = 0
        plan.pieces.forEachIndexed { index, denomination ->
            val note = denomination.kind == CurrencyDenominationKind.NOTE
            val frame = if (note) {
                val left = 4f + placedNotes++ * 6f
                val top = (TransactionListCash.HEIGHT - TransactionListCash.NOTE_HEIGHT) / 2f
                RectF(left, top, left + TransactionListCash.NOTE_WIDTH, top + TransactionListCash.NOTE_HEIGHT)
            } else {
                val left = coinStart + placedCoins++ * coinStep
                val top = TransactionListCash.HEIGHT - TransactionListCash.COIN_SIZE - 6f
                RectF(left, top, left + TransactionListCash.COIN_SIZE, top + TransactionListCash.COIN_SIZE)
            }
            // Custom artwork is looked up only for pro keys and only when the repository's path
            // names an existing file; otherwise load gets a null file.
            val custom = if (key.pro) repository?.imagePath(denomination)?.let(::File)?.takeIf(File::isFile) else null
            // Counts a file read only when the artwork cache lacks this id and file, so the
            // counter tracks cache misses rather than draws.
            if (CurrencyArtworkImages.cached(CurrencyArtworkImages.key(denomination.id, custom)) == null) {
                fileReads.incrementAndGet()
            }
            val artwork = CurrencyArtworkImages.load(context, denomination.id, custom)
            canvas.save()
            // Angles cycle by piece index across notes and coins, and each piece turns about its
            // own centre; save and restore keep the rotation from carrying into the next piece.
            canvas.rotate(TransactionListCash.angles[index % TransactionListCash.angles.size], frame.centerX(), frame.centerY())
            if (artwork != null) {
                canvas.drawBitmap(artwork, null, frame, paint)
            } else {
                // Without artwork the piece is a plain note or coin shape with its face value.
                paint.style = Paint.Style.FILL
                paint.color = if (note) 0xFFDCE8D2.toInt() else 0xFFE2C275.toInt()
                if (note) canvas.drawRoundRect(frame, 3f, 3f, paint) else canvas.drawOval(frame, paint)
                paint.color = 0xFF3A3A3A.toInt()
                paint.textSize = 7f
                paint.textAlign = Paint.Align.CENTER
                // The 2.5 dp offset lowers the baseline so the 7 dp label sits roughly centred in
                // the shape.
                canvas.drawText(denomination.value, frame.centerX(), frame.centerY() + 2.5f, paint)
            }
            canvas.restore()
        }
        // A non-empty hidden part of the plan is drawn as a "+" label, right-aligned 2 dp from the
        // right edge near the bottom.
        if (plan.hidden.isNotEmpty()) {
            paint.color = 0xFF8A8A93.toInt()
            paint.textSize = 10f
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText("+${plan.hidden}", TransactionListCash.WIDTH - 2f, TransactionListCash.HEIGHT - 4f, paint)
        }
        // Counts only renders that finish; an exception earlier leaves the counter unchanged.
        renders.incrementAndGet()
        return bitmap
    }
}
