/*
 * Turns a launcher's widget size options into one or more sizes and builds RemoteViews for each
 * through WidgetRemoteViews.
 */
package com.pridavio.monaura.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object WidgetHostLayout {
    fun sizes(options: Bundle, exact: Boolean = Build.VERSION.SDK_INT >= 31): List<SizeF> {
        // Prefer the exact sizes reported by the launcher; otherwise fall back to the
        // portrait (min width x max height) and landscape (max width x min height) sizes.
        if (exact) {
            // Keeps only finite, positive, distinct sizes; an empty list or one with more than 16
            // sizes falls through to the min/max options.
            options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                ?.filter { it.width.isFinite() && it.height.isFinite() && it.width > 0 && it.height > 0 }
                ?.distinct()?.takeIf { it.isNotEmpty() && it.size <= 16 }?.let { return it }
        }
        // With no options at all, both sizes are 340 by 166 and distinct leaves one.
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 340).coerceAtLeast(1)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 166).coerceAtLeast(1)
        val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth).coerceAtLeast(1)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, maxHeight).coerceAtLeast(1)
        return listOf(SizeF(minWidth.toFloat(), maxHeight.toFloat()), SizeF(maxWidth.toFloat(), minHeight.toFloat())).distinct()
    }

    fun build(context: Context, id: Int, model: WidgetModel, options: Bundle): RemoteViews {
        val sizes = sizes(options)
        val metrics = context.resources.displayMetrics
        // Scale down so the combined area of all layouts stays within 5/8 of the screen's pixel area.
        val area = sizes.sumOf { it.width * it.height.toDouble() }
        // Example: a 1080 by 2400 screen gives 1,620,000 pixels of budget; one 340 by 166 size has
        // area 56,440, so the scale is about 5.36, and a density of 2.75 wins in the min below.
        val budgetScale = sqrt(metrics.widthPixels.toDouble() * metrics.heightPixels * 5.0 / (8.0 * area))
        val densityScale = min(metrics.density.toDouble(), budgetScale).toFloat()
        if (sizes.size == 1) return buildAt(model, context, id, densityScale, sizes.single())
        if (Build.VERSION.SDK_INT >= 31) {
            return RemoteViews(sizes.associateWith { buildAt(model, context, id, densityScale, it) })
        }
        // This constructor takes landscape first and portrait second; in the fallback list the
        // last size is landscape and the first is portrait.
        return RemoteViews(
            buildAt(model, context, id, densityScale, sizes.last()),
            buildAt(model, context, id, densityScale, sizes.first()),
        )
    }

    /**
     * Summary and budget widgets narrower than 240 use the small layout; calendar and keypad
     * widgets, or any widget at least 260 tall, use the large one.
     */
    private fun buildAt(
        model: WidgetModel,
        context: Context,
        id: Int,
        densityScale: Float,
        size: SizeF,
    ): RemoteViews = WidgetRemoteViews.build(
        context,
        id,
        model,
        small = model.kind in listOf(WidgetKind.SUMMARY, WidgetKind.BUDGET) && size.width < 240f,
        large = model.kind in listOf(WidgetKind.CALENDAR, WidgetKind.KEYPAD) || size.height >= 260f,
        width = size.width.roundToInt().coerceAtLeast(1),
        height = size.height.roundToInt().coerceAtLeast(1),
        pixelDensity = densityScale,
    )
}
