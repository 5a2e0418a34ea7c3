/*
 * Draws a widget into a bitmap. render sizes an ARGB_8888 bitmap from the viewport's width and
 * height times the display density. It scales the canvas so all later drawing uses unscaled units,
 * paints the rounded background, then runs the one layout routine matching the model's kind.
 * Artist shares a single Paint across every helper, so each draw sets the color, size, typeface or
 * style it needs, and code that switches to stroking or a path effect restores it afterwards. Text
 * passes through text(), which shrinks and then ellipsizes to fit, and amounts pass through
 * money() or tiny(), which fall back to rounded approximations when too long.
 */
package com.pridavio.monaura.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.pridavio.monaura.core.designsystem.widgetAccentArgb
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Currency
import java.util.Locale
import kotlin.comparisons.maxOf
import kotlin.math.min

internal object WidgetArtwork {
    /**
     * The default aspect is a width-to-height style ratio of the base sizes: small and not large
     * gives 166/166 = 1, neither gives 166/340 ≈ 0.49, and large and not small gives 350/340 ≈
     * 1.03. Each bitmap side is at least one pixel, so a zero-sized viewport still yields a valid
     * Bitmap.
     */
    fun render(context: Context, m: WidgetModel, small: Boolean, large: Boolean, density: Float = context.resources.displayMetrics.density, aspect: Float = (if (large) 350f else 166f) / (if (small) 166f else 340f)): Bitmap {
        val viewport = WidgetViewport(small, large, aspect)
        val bitmap = Bitmap.createBitmap((viewport.width * density).toInt().coerceAtLeast(1), (viewport.height * density).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(density, density)
        val draw = Artist(canvas, viewport, m, WidgetWords(context))
        draw.background()
        when (m.kind) {
            WidgetKind.SUMMARY -> draw.summary(small, large)
            WidgetKind.BUDGET -> draw.budget(small, large)
            WidgetKind.CALENDAR -> draw.calendar()
            WidgetKind.KEYPAD -> draw.keypad()
        }
        return bitmap
    }

    /**
     * Holds the canvas, viewport, model and localized words for one render, and exposes drawing
     * primitives plus one layout method per widget kind.
     */
    private class Artist(
        private val canvas: Canvas,
        private val viewport: WidgetViewport,
        private val model: WidgetModel,
        private val words: WidgetWords
    ) {
        private val width = viewport.width
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Each palette color is a light or dark pair chosen by model.dark, so a theme change needs
         * a fresh Artist.
         */
        private val ink = Color.parseColor(if (model.dark) "#F8F8FB" else "#151720")
        private val muted = Color.parseColor(if (model.dark) "#A2A2AD" else "#6D6E77")
        private val track = Color.parseColor(if (model.dark) "#2B2C34" else "#EBEBEE")
        private val accent = widgetAccentArgb(model.accent, model.dark)
        private val negative = Color.parseColor(if (model.dark) "#F57A6B" else "#B3332B")
        private val warning = Color.parseColor(if (model.dark) "#FFAD47" else "#8C4D0A")

        /**
         * The Paint is shared, so color, typeface, size and alignment are all reset on every call.
         * Text first shrinks in 0.25 steps, for example 11 down to about 7.7, and only then gets
         * trimmed character by character until the text plus "…" fits. A string too wide even at
         * one character ends as "…" alone.
         */
        fun text(t: String, x: Float, y: Float, size: Float = 11f, color: Int = ink, bold: Boolean = false, maxWidth: Float = width - 28, align: Paint.Align = Paint.Align.LEFT) {
            paint.color = color
            paint.typeface = Typeface.create("sans-serif-rounded", if (bold) Typeface.BOLD else Typeface.NORMAL)
            paint.textSize = size
            paint.textAlign = align
            // Shrink down to 70% of the requested size before falling back to an ellipsis
            while (paint.measureText(t) > maxWidth && paint.textSize > size * 0.7f) paint.textSize -= 0.25f
            var label = t
            if (paint.measureText(label) > maxWidth) {
                while (label.isNotEmpty() && paint.measureText("$label…") > maxWidth) label = label.dropLast(1)
                label += "…"
            }
            canvas.drawText(label, x, viewport.baseline(y, paint.fontMetrics), paint)
        }

        /**
         * The viewport flag is true only for a square whose radius reaches half its side, which
         * makes a circle. Because the radius is then taken from the returned bounds, pills and
         * circles stay fully round whatever size the viewport maps them to.
         */
        fun rect(x: Float, y: Float, width: Float, height: Float, color: Int, radius: Float) {
            paint.color = color
            paint.style = Paint.Style.FILL
            val bounds = viewport.rect(x, y, width, height, radius >= height / 2f && width == height)
            // A radius of at least half the height means a fully rounded shape
            val safeRadius = if (radius >= height / 2f) min(bounds.width(), bounds.height()) / 2f else radius
            canvas.drawRoundRect(bounds, safeRadius, safeRadius, paint)
        }

        fun background() {
            paint.color = Color.parseColor(if (model.dark) "#12131B" else "#FFFFFF")
            canvas.drawRoundRect(0f, 0f, width, viewport.height, 24f, 24f, paint)
        }

        /**
         * A one-unit-tall divider in the track color, inset 14 on each side.
         */
        fun line(y: Float) = rect(14f, y, width - 28, 1f, track, 0f)

        /**
         * The width test measures the compact amount at 70% of the size, which is the smallest
         * that text() will shrink to. If it still overflows, the value shows as three significant
         * digits in engineering form, so 1234567 becomes "≈1.23E+6", instead of an ellipsized
         * number.
         */
        fun money(v: BigDecimal, x: Float, y: Float, size: Float = 22f, color: Int = ink, width: Float = (this.width - 40) / 2f) {
            val full = WidgetMoney.compact(v, model.currency)
            paint.typeface = Typeface.create("sans-serif-rounded", Typeface.BOLD)
            paint.textSize = size * 0.7f
            text(if (paint.measureText(full) > width) "≈" + v.round(MathContext(3)).stripTrailingZeros().toEngineeringString() else full, x, y, size, color, true, width)
        }

        /**
         * The title's width stops 75 short of the edge, leaving room for the right-aligned
         * currency code on the same line.
         */
        fun header(title: String = model.title) {
            text(title, 14f, 27f, 13f, bold = true, maxWidth = width - 75f)
            text(model.currency, width - 14f, 27f, 10f, muted, align = Paint.Align.RIGHT)
            text(model.range, 14f, 43f, 11f, muted)
        }

        fun unavailable() = text(model.error ?: words.text("unavailable"), 14f, 90f, 11f, muted, maxWidth = width - 28)

        fun summary(small: Boolean, large: Boolean) {
            // Only wider layouts swap a title that equals the localized today, week or month word
            // for its longer title key. Any other title is kept as given.
            header(if (small) model.title else when (model.title) { words.text("today") -> words.text("todayTitle"); words.text("week") -> words.text("weekTitle"); words.text("month") -> words.text("monthTitle"); else -> model.title })
            if (model.error != null) {
                unavailable()
            } else {
                // Income sits at x 90 in the small layout and 178 otherwise, with the divider at
                // 82 or 166 falling between the two columns.
                val right = if (small) 90f else 178f
                text("↘", 14f, 68f, 11f, negative)
                text(words.text("expense"), 27f, 68f, 11f, muted)
                text("↗", right, 68f, 11f, accent)
                text(words.text("income"), right + 13f, 68f, 11f, muted)
                rect(if (small) 82f else 166f, 57f, 1f, 40f, track, 0f)
                money(model.expense, 14f, 94f, if (small) 18f else 22f, width = if (small) 66f else 140f)
                money(model.income, right, 94f, if (small) 18f else 22f, width = if (small) 62f else 140f)
                if (!small) {
                    text(words.text("balance"), 14f, 122f, 11f, muted)
                    // The balance turns the negative color only when income is below expense. A
                    // zero balance keeps the ink color.
                    val balance = model.income.subtract(model.expense)
                    money(balance, 14f, 141f, 13f, if (model.income < model.expense) negative else ink, 180f)
                }
            }
            // The entry button is a pill, since its radius is half its height. It spans 142×32
            // below the figures in the small layout and 100×44 to the right otherwise, and its
            // label baseline is set 5 below the vertical centre.
            val actionX = if (small) 12f else 226f
            val actionY = if (small) 122f else 108f
            val actionWidth = if (small) 142f else 100f
            val actionHeight = if (small) 32f else 44f
            rect(actionX, actionY, actionWidth, actionHeight, accent, actionHeight / 2f)
            text("＋ " + words.text("entry"), actionX + actionWidth / 2f, actionY + actionHeight / 2f + 5f, 13f, if (model.dark) Color.BLACK else Color.WHITE, true, actionWidth - 12f, Paint.Align.CENTER)
            if (large) {
                line(166f)
                // A series of exactly six points picks the time-chart caption, and any other count
                // gets the generic one.
                text(words.text(if (model.points.size == 6) "timeChart" else "chart"), 14f, 190f, 11f, muted)
                text(model.currency, 326f, 190f, 10f, muted, align = Paint.Align.RIGHT)
                bars(model.points, 210f, 110f)
            }
        }

        /**
         * Each bar fills the middle 60% of an equal slot. For example, 312 units across 12 points
         * gives slots of 26, with bars 15.6 wide starting 5.2 into each slot. An error or an
         * all-zero maximum shows a message instead, which also prevents scaling against zero.
         */
        fun bars(points: List<Pair<String, BigDecimal>>, top: Float, height: Float) {
            if (model.error != null) return unavailable()
            val max = points.maxOfOrNull { it.second } ?: BigDecimal.ZERO
            if (max.signum() == 0) return text(words.text("empty"), width / 2f, top + height / 2f, 11f, muted, align = Paint.Align.CENTER)
            val slot = (width - 28f) / points.size.coerceAtLeast(1)
            points.forEachIndexed { index, point ->
                val h = height * WidgetMoney.fraction(point.second, max)
                rect(14f + index * slot + slot * 0.2f, top + height - h, slot * 0.6f, h, accent, 2f)
                // Dense charts only label every fifth bar
                if (points.size <= 7 || index % 5 == 0) {
                    text(point.first, 14f + index * slot + slot / 2f, top + height + 16f, 9f, muted, maxWidth = slot * 2f, align = Paint.Align.CENTER)
                }
            }
        }

        fun budget(small: Boolean, large: Boolean) {
            header()
            if (model.error != null) {
                text("—", 14f, 74f, 26f)
                return unavailable()
            }
            val remaining = model.limit.subtract(model.expense)
            // Status color priority: paused or ended is muted, then overspending is negative, then
            // near-limit is the warning color, else accent. The same color drives the badge, the
            // progress fill and the cumulative line.
            val status = when {
                model.paused || model.ended -> muted
                remaining.signum() < 0 -> negative
                model.nearLimit -> warning
                else -> accent
            }
            when {
                model.paused -> text(words.text("paused"), width - 14f, 43f, 11f, status, maxWidth = 70f, align = Paint.Align.RIGHT)
                model.ended -> text(words.text("ended"), width - 14f, 43f, 11f, status, maxWidth = 70f, align = Paint.Align.RIGHT)
                model.upcoming -> text(words.text("upcoming"), width - 14f, 43f, 11f, status, maxWidth = 70f, align = Paint.Align.RIGHT)
                // Over the limit no badge is drawn, because the "over" label and colored amount
                // already say it.
                remaining.signum() < 0 -> Unit
                model.nearLimit -> text(words.text("near"), width - 14f, 43f, 11f, status, maxWidth = 70f, align = Paint.Align.RIGHT)
                else -> text(words.text("active"), width - 14f, 43f, 11f, status, maxWidth = 70f, align = Paint.Align.RIGHT)
            }
            text(words.text(if (remaining.signum() < 0) "over" else "remaining"), 14f, 69f, 11f, muted, maxWidth = if (small) 138f else 150f)
            // The amount is always shown as a magnitude. With a limit of 500 and expense of 620,
            // remaining is -120, so the label reads "over" and 120 is drawn in the negative color.
            // Non-negative amounts use ink unless the budget is near its limit.
            money(remaining.abs(), 14f, 99f, 26f, if (remaining.signum() >= 0 && !model.nearLimit) ink else status, if (small) 138f else 154f)
            if (!small) {
                text(words.text("spent"), 178f, 77f, 11f, muted, maxWidth = 60f)
                text(WidgetMoney.compact(model.expense, model.currency), 326f, 77f, 12f, bold = true, maxWidth = 92f, align = Paint.Align.RIGHT)
                text(words.text("limit"), 178f, 98f, 11f, muted, maxWidth = 60f)
                text(WidgetMoney.compact(model.limit, model.currency), 326f, 98f, 12f, bold = true, maxWidth = 92f, align = Paint.Align.RIGHT)
            }
            // The track is drawn first, then the fill on top, scaled by WidgetMoney.fraction of
            // expense over limit. Both use radius 3 on a height of 6, so their ends are fully
            // rounded.
            rect(14f, 126f, width - 28f, 6f, track, 3f)
            rect(14f, 126f, (width - 28f) * WidgetMoney.fraction(model.expense, model.limit), 6f, status, 3f)
            text(words.text("spent") + " " + WidgetMoney.percent(model.expense, model.limit), 14f, 150f, 11f, muted, maxWidth = if (small) 70f else 90f)
            // The localized template carries a "%s" placeholder that is replaced by the day count.
            val days = words.text("daysLeft").replace("%s", model.daysLeft.toString())
            val info = if (small) days else words.text("daily") + " " + (model.daily?.let { WidgetMoney.compact(it, model.currency) } ?: "—") + " · " + days
            text(info, width - 14f, 150f, 11f, muted, maxWidth = if (small) 65f else 222f, align = Paint.Align.RIGHT)
            if (large) {
                line(166f)
                text(words.text("cumulative"), 14f, 190f, 12f, bold = true)
                text(words.text("limit") + " " + WidgetMoney.compact(model.limit, model.currency), 14f, 209f, 10f, muted)
                // The chart's top value is at least the limit, so the dashed limit line never
                // rises above y 225. The plot spans y 225 to 315, and a fraction of 0.625 puts a
                // value at 225 + 90 × 0.375 = 258.75.
                val max = maxOf(model.limit, model.points.maxOfOrNull { it.second } ?: BigDecimal.ZERO)
                val limitY = 225f + 90f * (1f - WidgetMoney.fraction(model.limit, max))
                paint.color = muted
                paint.strokeWidth = 1f
                paint.pathEffect = DashPathEffect(floatArrayOf(3f, 4f), 0f)
                canvas.drawLine(14f, viewport.y(limitY), 326f, viewport.y(limitY), paint)
                // The path effect and stroke style are cleared after use, because the shared Paint
                // would otherwise dash or outline the text drawn later.
                paint.pathEffect = null
                val path = Path()
                model.points.forEachIndexed { index, point ->
                    val x = 14f + index * 312 / (model.points.size - 1).coerceAtLeast(1)
                    val y = viewport.y(225f + 90f * (1f - WidgetMoney.fraction(point.second, max)))
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                paint.color = status
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.5f
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.FILL
                // The left axis label is the text before the range's en dash, or the whole range
                // if it has none.
                text(model.range.substringBefore('–'), 14f, 337f, 10f, muted)
                text(model.points.lastOrNull()?.first ?: "", 326f, 337f, 10f, muted, align = Paint.Align.RIGHT)
            }
        }

        fun calendar() {
            text(model.title, 14f, 24f, 13f, bold = true, maxWidth = 220f)
            text(model.currency, 326f, 24f, 10f, muted, align = Paint.Align.RIGHT)
            // On error both totals collapse to a dash and the grid is skipped.
            text(if (model.error != null) "—" else "↘ " + WidgetMoney.compact(model.expense, model.currency), 14f, 40f, 12f, negative, true, maxWidth = 145f)
            text(if (model.error == null) "↗ " + WidgetMoney.compact(model.income, model.currency) else "—", 178f, 40f, 12f, accent, true, maxWidth = 148f)
            if (model.error != null) return unavailable()
            // DayOfWeek.of(1) is Monday, so the narrow day names match the Monday-first columns
            // used for the grid.
            val dayNames = List(7) { DayOfWeek.of(it + 1).getDisplayName(TextStyle.NARROW, Locale.getDefault()) }
            dayNames.forEachIndexed { index, label -> text(label, 14f + (index + .5f) * 312f / 7f, 51f, 9f, muted, maxWidth = 42f, align = Paint.Align.CENTER) }
            // Weeks start on Monday; shift the first day of the month into its column
            val offset = model.date.withDayOfMonth(1).dayOfWeek.value - 1
            val max = model.days.maxOfOrNull { it.expense } ?: BigDecimal.ZERO
            model.days.forEach { day ->
                val calendarIndex = day.date.dayOfMonth + offset - 1
                val x = 14f + calendarIndex % 7 * 312f / 7f
                val y = 54f + calendarIndex / 7 * 44f
                val ratio = WidgetMoney.fraction(day.expense, max)
                // The model's date gets a solid track cell and an accent number instead of the
                // spending tint.
                if (day.date == model.date) {
                    rect(x + 2f, y + 1f, 40f, 42f, track, 7f)
                } else if (ratio > 0f) {
                    // Tint the cell with the negative colour, up to 12% opacity for the peak day
                    rect(x + 2f, y + 1f, 40f, 42f, (negative and 0x00FFFFFF) or (((ratio * 0.12f) * 255).toInt() shl 24), 7f)
                }
                text(day.date.dayOfMonth.toString(), x + 22f, y + 13f, 10f, if (day.date == model.date) accent else ink, true, 40f, Paint.Align.CENTER)
                if (day.expense.signum() > 0) text(day.expense.tiny(), x + 22f, y + 26f, 8f, negative, maxWidth = 40f, align = Paint.Align.CENTER)
                if (day.income.signum() > 0) text(day.income.tiny(), x + 22f, y + 38f, 8f, accent, maxWidth = 40f, align = Paint.Align.CENTER)
            }
            // Only days up to and including the model's date count. Recorded days need any income
            // or expense, and the average divides that expense total by the day of the month, so
            // 250 spent by the 10th gives 25.
            val days = model.days.count { it.date <= model.date && (it.income.signum() > 0 || it.expense.signum() > 0) }
            val total = model.days.filter { it.date <= model.date }.fold(BigDecimal.ZERO) { sum, day -> sum.add(day.expense) }
            val avg = total.divide(model.date.dayOfMonth.toBigDecimal(), 8, RoundingMode.HALF_EVEN)
            text(words.text("recorded") + " " + days, 14f, 338f, 10f, muted, maxWidth = 96f)
            text(words.text("average") + " " + avg.tiny(), 120f, 338f, 10f, muted, maxWidth = 100f)
            text(words.text("peak") + " " + max.tiny(), 326f, 338f, 10f, muted, maxWidth = 100f, align = Paint.Align.RIGHT)
        }

        /**
         * Formats in the default locale with up to two decimals. Results longer than seven
         * characters switch to two significant digits in engineering form, so in an English locale
         * 12345.6 ("12,345.6") becomes "≈12E+3".
         */
        private fun BigDecimal.tiny(): String {
            val raw = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(this)
            return if (raw.length <= 7) raw else "≈" + round(MathContext(2)).toEngineeringString()
        }

        fun keypad() {
            val draft = model.draft
            // The kind toggle is a track capsule with a lighter segment under the selected side
            // and a small dot beside the selected label.
            rect(12f, 14f, 316f, 32f, track, 10f)
            rect(if (draft.kind == "expense") 14f else 172f, 16f, 154f, 28f, if (model.dark) Color.parseColor("#3C3D46") else Color.WHITE, 8f)
            text(words.text("expense"), 94f, 35f, 13f, if (draft.kind == "expense") ink else muted, true, 64f, Paint.Align.CENTER)
            text(words.text("income"), 252f, 35f, 13f, if (draft.kind == "income") ink else muted, true, 132f, Paint.Align.CENTER)
            rect(if (draft.kind == "expense") 54f else 212f, 27f, 6f, 6f, if (draft.kind == "expense") negative else accent, 3f)
            // The symbol comes from the default-locale currency format, or the raw code if none is
            // returned. Currency.getInstance requires draft.currency to be a valid currency code.
            val format = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(draft.currency) }
            val symbol = format.currency?.symbol ?: draft.currency
            val displayedAmount = symbol + draft.amount
            // The size is set before measuring because measureText uses the Paint's current size.
            // Past 220 units, a trailing "." is trimmed so the draft parses, and the amount shows
            // rounded to three significant digits. An unparsable draft is kept as typed, and
            // text() can still shrink or ellipsize it.
            paint.textSize = 21f
            val safeAmount = if (paint.measureText(displayedAmount) > 220f) {
                "≈" + symbol + (draft.amount.trimEnd('.').toBigDecimalOrNull()?.round(MathContext(3))?.toEngineeringString() ?: draft.amount)
            } else displayedAmount
            text(safeAmount, 328f, 86f, 30f, if (draft.kind == "expense") negative else accent, true, 220f, Paint.Align.RIGHT)
            if (draft.message != null || model.error != null) text(draft.message ?: model.error ?: "", 12f, 80f, 10f, muted, maxWidth = 100f)
            if (draft.page == "main") {
                listOf(model.categoryName, model.accountName, model.currency).forEachIndexed { index, label ->
                    val x = when(index){0->12f;1->134f;else->252f}
                    val width = when(index){0->118f;1->114f;else->76f}
                    rect(x, 109f, width, 30f, track, 8f)
                    text(label + "⌄", x + width / 2f, 128f, 11f, maxWidth = width - 12f, align = Paint.Align.CENTER)
                }
                // Empty strings fill the last column of the lower two rows, which are skipped.
                val pad = listOf(listOf("1","2","3","AC"),listOf("4","5","6","⌫"),listOf("7","8","9",""),listOf(".","0","00",""))
                pad.forEachIndexed { row, values -> values.forEachIndexed { column, label ->
                    // The last column of the lower two rows is covered by the save button
                    if (column == 3 && row >= 2) return@forEachIndexed
                    // The three digit columns step by 250/3 ≈ 83.33 and are 78.33 wide, leaving a
                    // 5-unit gap. The fourth column is fixed at x 262 and 66 wide.
                    val x = if (column == 3) 262f else 12f + column * 250f / 3f
                    val width = if (column == 3) 66f else 78.333336f
                    val y = 149f + row * 49f
                    rect(x, y, width, 44f, track, 10f)
                    text(label, x + width / 2f, y + 29f, if(column==3)15f else 20f, bold = column == 3, maxWidth = width - 8f, align = Paint.Align.CENTER)
                } }
                // The save button starts at the third row's y, 149 + 2 × 49 = 247, and its height
                // 44 + 49 = 93 spans two rows.
                rect(262f, 247f, 66f, 93f, accent, 10f)
                text(words.text("save"), 295f, 299f, 14f, if (model.dark) Color.BLACK else Color.WHITE, true, 64f, Paint.Align.CENTER)
            } else {
                text(words.text(draft.page), 14f, 90f, 13f, bold = true)
                // Shows up to six choices from the draft's offset in two columns 159 apart and
                // three rows 58 apart.
                model.choices.drop(draft.offset).take(6).forEachIndexed { index, choice ->
                    val x = 14f + index % 2 * 159f
                    val y = 108f + index / 2 * 58f
                    rect(x, y, 153f, 50f, track, 9f)
                    text(choice.name, x + 76f, y + 30f, 12f, bold = true, maxWidth = 140f, align = Paint.Align.CENTER)
                }
                // The three navigation labels are centred at x 66, 170 and 274.
                listOf("previous", "back", "next").forEachIndexed { index, key -> text(words.text(key), 14f + 52f + index * 104f, 317f, 12f, accent, true, 95f, Paint.Align.CENTER) }
                if (model.choices.isEmpty()) text(words.text("missing"), 14f, 150f, 12f, muted)
            }
        }
    }
}
