/*
 * Maps a fixed-width design onto a bitmap whose height follows the aspect ratio, scaling only
 * vertical positions while x passes unchanged.
 */
package com.pridavio.monaura.widgets

import android.graphics.Paint
import android.graphics.RectF

/** Converts design coordinates to the actual scaled bitmap coordinates without stretching. */
internal class WidgetViewport(
    val small: Boolean,
    val large: Boolean,
    val aspect: Float
) {
    val width = if (small) 166f else 340f
    val designHeight = if (large) 350f else 166f
    val height = width * aspect
    private val verticalScale = height / designHeight
    fun y(value: Float) = value * verticalScale
    /**
     * Scales the glyphs' midpoint, not the baseline, so text stays centred where designed without
     * vertical stretching.
     */
    fun baseline(value: Float, metrics: Paint.FontMetrics): Float {
        val center = (metrics.ascent + metrics.descent) / 2
        return y(value + center) - center
    }
    fun rect(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        circle: Boolean = false
    ): RectF {
        // Circles keep their unscaled height so they stay round; only the centre moves.
        val drawHeight = if (circle) height else height * verticalScale
        val top = y(y + height / 2)
        return RectF(x, top - drawHeight / 2, x + width, top + drawHeight / 2)
    }
}
