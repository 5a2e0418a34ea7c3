/*
 * Callers get an instance from shared(), then ask note() for the pre-built shadow whose radius is
 * nearest, or coin() for a lazily built one keyed by size. Every sprite comes from make(), which
 * draws the shape blurred onto a supersampled, padded bitmap and returns the padding and logical
 * size so the caller can place it.
 */
package com.pridavio.monaura.feature.transaction.banknote

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

// Cached alpha-only blurred shadow bitmaps: one per blur radius for notes and
// one per size for coins, shared for a given screen density.
class BanknoteShadowSprites private constructor(
    density: Float,
) {
    class Sprite(
        val bitmap: Bitmap,
        val padding: Float,
        val width: Float,
        val height: Float,
    )

    /**
     * Rounds up to a multiple of 0.5, e.g. density 1.0 gives 3.13, ceil 4, scale 2.0.
     */
    private val scale = ceil(density * 2.27 * 1.38).toFloat() / 2.0f
    /**
     * Built eagerly, one per entry in radii, at the 92 by 42 box of BanknoteProjection.
     */
    private val notes = radii.map { it to make(92.0f, 42.0f, it.toFloat(), true, Color.rgb(59, 59, 59)) }
    private val coins = mutableMapOf<Pair<Double, Double>, Sprite>()

    /** Note shadow whose blur radius is closest to [radius]. */
    fun note(radius: Double): Sprite = notes.minBy { abs(it.first - radius) }.second

    /**
     * Synchronized because getOrPut on the plain map is not atomic.
     */
    @Synchronized
    fun coin(size: Pair<Double, Double>): Sprite = coins.getOrPut(size) { make(size.first.toFloat(), size.second.toFloat(), 2.0f, false, Color.BLACK) }

    private fun make(
        width: Float,
        height: Float,
        radius: Float,
        note: Boolean,
        color: Int,
    ): Sprite {
        // Leaves room for the blur on every side, e.g. radius 1.65 gives 4.3 units.
        val padding = radius * 2 + 1
        val bitmap =
            Bitmap.createBitmap(
                ceil((width + padding * 2) * scale).toInt(),
                ceil((height + padding * 2) * scale).toInt(),
                Bitmap.Config.ALPHA_8,
            )
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        canvas.translate(padding, padding)
        val paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                // For radius 2 at scale 2, 3.48 stays above the 0.5 floor and is divided back to
                // 1.74.
                maskFilter = BlurMaskFilter(max(0.5f, radius * scale * 0.87f) / scale, BlurMaskFilter.Blur.NORMAL)
            }
        if (note) {
            val path = Path()
            BanknoteProjection.outline.forEachIndexed { index, point ->
                if (index == 0) {
                    path.moveTo(point.x.toFloat(), point.y.toFloat())
                } else {
                    path.lineTo(point.x.toFloat(), point.y.toFloat())
                }
            }
            path.close()
            canvas.drawPath(path, paint)
        } else {
            // Inset by one unit inside the coin's size.
            canvas.drawOval(RectF(1f, 1f, width - 1f, height - 1f), paint)
        }
        bitmap.prepareToDraw()
        return Sprite(bitmap, padding, width, height)
    }

    companion object {
        private var cached: Pair<Float, BanknoteShadowSprites>? = null

        @Synchronized
        fun shared(density: Float): BanknoteShadowSprites =
            cached?.takeIf { it.first == density }?.second ?: BanknoteShadowSprites(density).also { cached = Pair(density, it) }

        private val radii = listOf(0.62, 1.2, 1.65, 2.42)
    }
}
