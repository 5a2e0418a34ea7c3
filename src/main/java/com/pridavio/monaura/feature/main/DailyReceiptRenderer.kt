/*
 * Draws one day's transactions and totals as a tall receipt-style bitmap. render sizes the bitmap
 * from the row count and the optional money image, picks a pixel scale through receiptRasterScale,
 * and scales the canvas so all drawing uses a 340-unit-wide logical space. It then hands off to
 * ReceiptCanvas, which draws the sections top to bottom. Each section helper advances a shared y
 * cursor, so the call order in draw() fixes the layout, and the vertical steps must stay in sum
 * with the height formula in render. A single Paint is shared and changed by every helper, so each
 * helper sets the style, colour and path effect it needs before drawing.
 */
package com.pridavio.monaura.feature.main

import kotlin.math.sqrt
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.format.DateFormat
import com.pridavio.monaura.core.designsystem.financeDateFormatter
import com.pridavio.monaura.core.designsystem.financeDateTimeFormatter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import kotlin.math.ceil

/**
 * Default scale from logical receipt units to pixels; receiptRasterScale lowers it for tall
 * receipts.
 */
internal const val ReceiptRasterScale = 3f

/**
 * Upper bound on the output bitmap's width times height, in pixels.
 */
internal const val MaxReceiptRasterPixels = 16_000_000f

/**
 * Upper bound on the output bitmap's height, in pixels.
 */
internal const val MaxReceiptRasterHeight = 32_000f

/** Picks a raster scale capped so the bitmap stays within the pixel-count and height limits. */
internal fun receiptRasterScale(width: Float, height: Float): Float {
    // Takes the smallest of the three limits: a 340 by 1000 receipt keeps 3, while 340 by 6021
    // gets sqrt(16,000,000 / 2,047,140) ≈ 2.80 from the pixel cap.
    val rasterPixels = width * height
    return minOf(ReceiptRasterScale, sqrt(MaxReceiptRasterPixels / rasterPixels), MaxReceiptRasterHeight / height)
}

internal object DailyReceiptRenderer {
    fun render(
        context: Context,
        snapshot: DailyReceiptSnapshot,
        cash: Bitmap? = null,
    ): Bitmap {
        val width = WIDTH
        // Only positive totals count, the same test ReceiptCanvas.draw uses to decide whether the
        // money section is drawn.
        val hasMoneyVisual = snapshot.totalExpense.signum() > 0 || snapshot.totalIncome.signum() > 0
        // The money image spans the text column (296 units between the side margins).
        val moneyImageHeight = cash?.let { it.height * 296f / it.width } ?: 0f
        // Throws IllegalArgumentException when a money section will be drawn but no image was
        // given, because moneyVisualization needs it.
        require(!hasMoneyVisual || cash != null)
        // Heights mirror the y steps in ReceiptCanvas: the fixed steps put the slogan baseline at
        // 583 plus 54 per row, leaving 38 units below it. The money section adds its image height
        // plus 42, which is 14 for its header and 14 above and below the image. An empty list uses
        // a fixed 715.
        val height = if (snapshot.transactions.isEmpty()) {
            715f
        } else {
            snapshot.transactions.size * 54f + 621f +
                if (hasMoneyVisual) moneyImageHeight + 42f else 0f
        }
        val scale = receiptRasterScale(width, height)
        // Width is truncated but height is rounded up, so a fractional last pixel row is not lost
        // at the bottom edge.
        val bitmap = Bitmap.createBitmap(
            (width * scale).toInt(),
            ceil((height * scale).toDouble()).toFloat().toInt(),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        // From here on all coordinates are logical units; the canvas applies the pixel scale.
        canvas.scale(scale, scale)
        ReceiptCanvas(context, canvas, snapshot, height, cash).draw()
        return bitmap
    }

    /**
     * Holds the drawing state for one render, so build a new one per bitmap because y only moves
     * down.
     */
    private class ReceiptCanvas(
        private val context: Context,
        private val canvas: Canvas,
        private val snapshot: DailyReceiptSnapshot,
        private val height: Float,
        private val cash: Bitmap?,
    ) {
        /**
         * The first configured locale drives dates, numbers, uppercasing and category translation.
         */
        private val locale = context.resources.configuration.locales[0]
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL) }
        /**
         * Vertical cursor in logical units; each section draws relative to it and then advances
         * it.
         */
        private var y = 32f
        private val left = 22f
        private val right = WIDTH - 22f
        /**
         * Built from the issue time in the snapshot's zone, with Locale.US so the digits are
         * ASCII; the stamp shows its last four characters, the hour and minute.
         */
        private val serial = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.US).withZone(snapshot.zoneId).format(snapshot.issuedAt)

        fun draw() {
            paint.color = PAPER
            paint.style = Paint.Style.FILL
            // The paper body stops 9 units short of both ends; drawTornEdge fills those bands.
            canvas.drawRect(0f, 9f, WIDTH, height - 9f, paint)
            drawTornEdge(top = true)
            masthead()
            heroDate()
            section(context.getString(R.string.receipt_transactions))
            transactions()
            section(context.getString(R.string.receipt_totals))
            totals()
            // Same condition as hasMoneyVisual in render, which guarantees cash is non-null when
            // this branch runs.
            if (snapshot.totalExpense.signum() > 0 || snapshot.totalIncome.signum() > 0) {
                section(context.getString(R.string.receipt_money))
                moneyVisualization()
            }
            section(context.getString(R.string.receipt_record_summary))
            footer()
            drawTornEdge(top = false)
        }

        private fun masthead() {
            text(context.getString(R.string.receipt_masthead), left, y, 9f, bold = true, letterSpacing = 1.4f)
            text(context.getString(R.string.receipt_number, serial), right, y, 8.5f, color = SOFT_INK, align = Paint.Align.RIGHT, letterSpacing = .5f)
            y += 13f
            line(y)
            y += 18f
        }

        private fun heroDate() {
            // Uses the start of the day in the snapshot zone, so formatters that need time or zone
            // fields get them.
            val instant = snapshot.date.atStartOfDay(snapshot.zoneId)
            val day = financeDateFormatter(locale).format(instant)
            val weekday = DateTimeFormatter.ofPattern("EEEE", locale).format(instant).uppercase(locale)
            text(day, left, y + 30f, 30f, bold = true, letterSpacing = -1.2f)
            text(weekday, right, y + 14f, 10f, bold = true, align = Paint.Align.RIGHT, letterSpacing = 1.2f)
            text(context.getString(R.string.receipt_issue_14), right, y + 31f, 8.5f, color = SOFT_INK, align = Paint.Align.RIGHT, letterSpacing = .9f)
            y += 78f
        }

        private fun transactions() {
            y += 20f
            text(context.getString(R.string.receipt_time), left, y, 9f, bold = true, color = MUTED_INK, letterSpacing = 1f)
            text(context.getString(R.string.receipt_item), left + 58f, y, 9f, bold = true, color = MUTED_INK, letterSpacing = 1f)
            text(context.getString(R.string.receipt_amount), right, y, 9f, bold = true, color = MUTED_INK, align = Paint.Align.RIGHT, letterSpacing = 1f)
            y += 22f
            // The empty-day block advances y by 18 + 24 + 19 + 39 = 100 in total, which the fixed
            // 715 height in render covers.
            if (snapshot.transactions.isEmpty()) {
                y += 18f
                text(context.getString(R.string.receipt_blank_page), left, y, 11f, bold = true, color = SOFT_INK, letterSpacing = 1.8f)
                y += 24f
                text(context.getString(R.string.receipt_empty_title), left, y, 12f, bold = true)
                y += 19f
                text(context.getString(R.string.receipt_empty_message), left, y, 11f, color = SOFT_INK)
                y += 39f
                return
            }
            // The separator is drawn after the row has advanced y, so y - 4 lands just above the
            // next row; no separator follows the last row.
            snapshot.transactions.forEachIndexed { index, item ->
                transactionRow(item)
                if (index < snapshot.transactions.lastIndex) dashedLine(y - 4f)
            }
            // Bottom padding after the last row; it is counted in render's 621 constant.
            y += 8f
        }

        private fun transactionRow(item: TransactionHistoryItem) {
            // Short localized time in the snapshot zone, so row times agree with the receipt's
            // day.
            val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).withZone(snapshot.zoneId).format(item.timestamp)
            // Rows without a category get the uncategorized label, which then passes through the
            // same translation lookup.
            val category = localizedCategory(item.categoryName ?: context.getString(R.string.receipt_uncategorized))
            val amount = amountText(item)
            text(time, left, y + 16f, 11f, bold = true)
            text(ellipsize(category, 122f, 13f, bold = true), left + 58f, y + 16f, 13f, bold = true)
            text(amount, right, y + 16f, 12.5f, bold = true, align = Paint.Align.RIGHT)
            val detail = buildString {
                append("— ")
                append(item.accountName)
                if (item.note.isNotBlank()) append(" · ").append(item.note)
            }
            // The detail line may use all the width right of the time column: 340 - 44 - 58 = 238
            // units.
            text(ellipsize(detail, right - left - 58f, 10f, bold = false), left + 58f, y + 36f, 10f, color = MUTED_INK)
            // Row height 54 matches the per-row term in render's height formula.
            y += 54f
        }

        private fun totals() {
            y += 22f
            tally(context.getString(R.string.receipt_income), snapshot.totalIncome, "+")
            y += 34f
            tally(context.getString(R.string.receipt_expenses), snapshot.totalExpense, "−")
            y += 39f
            text(context.getString(R.string.receipt_net_today), left, y, 9.5f, bold = true, color = SOFT_INK, letterSpacing = 1.4f)
            y += 40f
            // Currency.getInstance throws for an unknown code, and then the raw code is shown
            // instead of a symbol.
            val symbol = runCatching {
                Currency.getInstance(snapshot.baseCurrencyCode).getSymbol(locale)
            }.getOrDefault(snapshot.baseCurrencyCode)
            text(symbol, left, y - 7f, 16f, bold = true, color = SOFT_INK)
            text(decimal(snapshot.netTotal), left + 30f, y, 32f, bold = true, letterSpacing = -.8f)
            // The stamp is centred 35 units in from the right margin and 50 above the net
            // baseline, so it overlaps the totals block.
            stamp(right - 35f, y - 50f)
            y += 30f
        }

        private fun tally(label: String, value: BigDecimal, prefix: String) {
            text(label, left, y, 10f, bold = true, color = SOFT_INK, letterSpacing = 1.3f)
            // Only the prefix carries the sign, so a negative total still prints with the given
            // marker.
            val number = value.abs()
            val amount = prefix + money(number, snapshot.baseCurrencyCode)
            text(amount, right, y, 13f, bold = true, align = Paint.Align.RIGHT)
            val labelWidth = measuredWidth(label, 10f, true, letterSpacing = 1.3f)
            val amountWidth = measuredWidth(amount, 13f, true, 0f)
            paint.color = colorWithAlpha(MUTED_INK, .35f)
            paint.strokeWidth = 1f
            // The leader line runs from 8 units past the label to 8 units before the amount, 4
            // units above the baseline.
            canvas.drawLine(left + labelWidth + 8f, y - 4f, right - amountWidth - 8f, y - 4f, paint)
        }

        private fun moneyVisualization() {
            // Non-null because render requires cash whenever this section is drawn.
            val image = requireNotNull(cash)
            val imageWidth = WIDTH - left * 2f
            // Keeps the image's aspect ratio at 296 units wide, matching moneyImageHeight in
            // render.
            val height = image.height * imageWidth / image.width
            y += 14f
            canvas.drawBitmap(
                image,
                null,
                RectF(left, y, left + imageWidth, y + height),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            y += height + 14f
        }

        private fun footer() {
            y += 20f
            barcode()
            // Barcode bars are at most 38 units tall, so this 54-unit step clears them.
            y += 54f
            text(context.getString(R.string.receipt_number, serial), left, y, 8.5f, color = SOFT_INK, letterSpacing = .5f)
            // The issue time follows the device's 12- or 24-hour setting.
            val issuedAt = financeDateTimeFormatter(
                locale,
                DateFormat.is24HourFormat(context),
            ).withZone(snapshot.zoneId).format(snapshot.issuedAt)
            text(issuedAt, right, y, 8.5f, color = SOFT_INK, align = Paint.Align.RIGHT)
            y += 31f
            val printed = context.getString(R.string.receipt_printed_on_device)
            val printedWidth = measuredWidth(printed, 9f, true, letterSpacing = 1f)
            // 170 is the horizontal centre of the 340-unit receipt; 12-unit bars sit 8 units to
            // either side of the centred label.
            line(y - 4f, 170f - printedWidth / 2f - 20f, 170f - printedWidth / 2f - 8f, 2f)
            text(printed, 170f, y, 9f, bold = true, align = Paint.Align.CENTER, letterSpacing = 1f)
            line(y - 4f, 170f + printedWidth / 2f + 8f, 170f + printedWidth / 2f + 20f, 2f)
            y += 25f
            // The logo is decoded on each render, drawn 32 by 32 centred on 170, and recycled
            // straight after because nothing else uses it.
            val logo = BitmapFactory.decodeResource(context.resources, com.pridavio.monaura.core.designsystem.R.drawable.monaura_brand)
            canvas.drawBitmap(logo, null, RectF(154f, y, 186f, y + 32f), null)
            logo.recycle()
            y += 55f
            text(context.getString(R.string.receipt_slogan), 170f, y, 9f, bold = true, color = SOFT_INK, align = Paint.Align.CENTER, letterSpacing = .8f)
        }

        private fun section(label: String) {
            val title = label.uppercase(locale)
            val width = measuredWidth(title, 10f, true, letterSpacing = 1.2f)
            // Rules stop 10 units short of the centred title on each side; the title baseline sits
            // 4 units below the rule.
            line(y, left, 170f - width / 2f - 10f)
            text(title, 170f, y + 4f, 10f, bold = true, align = Paint.Align.CENTER, letterSpacing = 1.2f)
            line(y, 170f + width / 2f + 10f, right)
            y += 14f
        }

        private fun stamp(cx: Float, cy: Float) {
            // restore undoes the rotation for later drawing; the paint's stroke style and path
            // effect are reset by hand below.
            canvas.save()
            canvas.rotate(-9f, cx, cy)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f
            paint.color = ACCENT
            canvas.drawCircle(cx, cy, 32f, paint)
            paint.pathEffect = DashPathEffect(floatArrayOf(2f, 3f), 0f)
            paint.strokeWidth = 1f
            canvas.drawCircle(cx, cy, 27f, paint)
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
            val state = context.getString(
                if (snapshot.transactions.isEmpty()) R.string.receipt_no_activity else R.string.receipt_recorded
            ).uppercase(locale)
            text(state, cx, cy - 2f, 10f, bold = true, color = ACCENT, align = Paint.Align.CENTER, letterSpacing = .5f)
            line(cy + 6f, cx - 11f, cx + 11f, 1f, ACCENT)
            text(serial.takeLast(4), cx, cy + 18f, 7.5f, bold = true, color = ACCENT, align = Paint.Align.CENTER, letterSpacing = 1f)
            canvas.restore()
        }

        private fun barcode() {
            // Thirty bar widths; each bar is followed by a 1.5-unit gap.
            val pattern = floatArrayOf(3f, 1f, 1f, 4f, 2f, 1f, 3f, 1f, 1f, 2f, 5f, 1f, 2f, 1f, 4f, 1f, 3f, 1f, 2f, 4f, 1f, 1f, 3f, 2f, 1f, 4f, 1f, 2f, 1f, 3f)
            paint.color = INK
            var x = left
            pattern.forEachIndexed { index, width ->
                val barHeight = if (index % 5 == 2) 30f else if (index % 7 == 0) 32f else 38f
                canvas.drawRect(x, y, x + width, y + barHeight, paint)
                x += width + 1.5f
            }
        }

        private fun drawTornEdge(top: Boolean) {
            val path = Path().apply {
                // Fills the area between a 28-tooth zigzag and the outer edge with the paper
                // colour, leaving triangular gaps unpainted. Each tooth is WIDTH / 28 ≈ 12.14
                // units wide. The fill relies on the paint already being in FILL style, which
                // draw() and configurePaint leave it in.
                val teeth = 28
                val base = if (top) 0f else height
                val tip = if (top) 9f else height - 9f
                moveTo(0f, tip)
                repeat(teeth) { index ->
                    lineTo(index * (WIDTH / teeth) + WIDTH / teeth / 2f, base)
                    lineTo((index + 1) * (WIDTH / teeth), tip)
                }
                lineTo(WIDTH, if (top) 0f else height)
                lineTo(0f, if (top) 0f else height)
                close()
            }
            paint.color = PAPER
            canvas.drawPath(path, paint)
        }

        private fun dashedLine(atY: Float) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = .7f
            paint.color = colorWithAlpha(MUTED_INK, .55f)
            paint.pathEffect = DashPathEffect(floatArrayOf(2.5f, 3f), 0f)
            canvas.drawLine(left, atY, right, atY, paint)
            // The path effect and style are reset so later fills are not dashed or stroked.
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
        }

        /**
         * Draws a filled rectangle of the given thickness rather than a stroke, so the result does
         * not depend on stroke settings.
         */
        private fun line(atY: Float, start: Float = left, end: Float = right, width: Float = 1f, color: Int = INK) {
            paint.style = Paint.Style.FILL
            paint.color = color
            canvas.drawRect(start, atY, end, atY + width, paint)
        }

        private fun text(
            value: String,
            x: Float,
            baseline: Float,
            size: Float,
            bold: Boolean = false,
            color: Int = INK,
            align: Paint.Align = Paint.Align.LEFT,
            letterSpacing: Float = 0f,
        ) {
            configurePaint(size, bold, color, align)
            // With no spacing, or with fewer than two characters, Paint's own alignment handles
            // placement.
            if (letterSpacing == 0f || value.length < 2) {
                canvas.drawText(value, x, baseline, paint)
                return
            }
            // For example, a two-character string measuring 12 with spacing 1.4 is 13.4 wide, and
            // right-aligned at x = 318 it starts at 304.6. Negative spacing, as in the hero date,
            // tightens the text instead.
            val width = paint.measureText(value) + letterSpacing * (value.length - 1)
            var cursor = when (align) {
                Paint.Align.CENTER -> x - width / 2f
                Paint.Align.RIGHT -> x - width
                else -> x
            }
            // Alignment is already applied to the start position, so each character is drawn
            // left-aligned from the cursor.
            paint.textAlign = Paint.Align.LEFT
            value.forEach { character ->
                val current = character.toString()
                canvas.drawText(current, cursor, baseline, paint)
                cursor += paint.measureText(current) + letterSpacing
            }
        }

        private fun measuredWidth(value: String, size: Float, bold: Boolean, letterSpacing: Float): Float {
            configurePaint(size, bold, INK, Paint.Align.LEFT)
            // coerceAtLeast(0) stops an empty string from getting a negative spacing term. The
            // result matches the width text() lays out, and the call leaves the paint set to
            // left-aligned INK at this size.
            return paint.measureText(value) + letterSpacing * (value.length - 1).coerceAtLeast(0)
        }

        private fun configurePaint(size: Float, bold: Boolean, color: Int, align: Paint.Align) {
            paint.style = Paint.Style.FILL
            paint.pathEffect = null
            paint.textSize = size
            paint.color = color
            paint.textAlign = align
            // Also resets style and path effect, so dashed or stroked settings from stamp or
            // dashedLine never carry into text.
            paint.typeface = Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

        /**
         * The when must cover every TransactionKind, so a new kind won't compile until it gets a
         * marker; amounts are shown in each item's own currency.
         */
        private fun amountText(item: TransactionHistoryItem): String {
            val marker = when (item.kind) {
                TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> "+"
                TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> "−"
                TransactionKind.TRANSFER -> "→"
            }
            return marker + money(item.amount, item.currencyCode)
        }

        /**
         * Fraction digits are forced from currencyFractionDigits. Any failure, such as an unknown
         * code, falls back to the code followed by decimal(), which uses the base currency's digit
         * count.
         */
        private fun money(value: BigDecimal, currencyCode: String): String = runCatching {
            NumberFormat.getCurrencyInstance(locale).apply {
                val digits = currencyFractionDigits(currencyCode)
                currency = Currency.getInstance(currencyCode)
                minimumFractionDigits = digits
                maximumFractionDigits = digits
            }.format(value)
        }.getOrElse { "$currencyCode ${decimal(value)}" }

        private fun decimal(value: BigDecimal): String = NumberFormat.getNumberInstance(locale).apply {
            val digits = currencyFractionDigits(snapshot.baseCurrencyCode)
            minimumFractionDigits = digits; maximumFractionDigits = digits
        }.format(value)

        private fun localizedCategory(value: String): String {
            // Only Chinese locales translate; the map covers a fixed set of English category
            // names, and any other name is returned unchanged.
            if (locale.language != "zh") return value
            return mapOf(
                "Food & Dining" to "餐饮", "Transport" to "交通", "Shopping" to "购物",
                "Entertainment" to "娱乐", "Healthcare" to "医疗", "Education" to "教育",
                "Housing" to "住房", "Salary" to "工资", "Bonus" to "奖金",
                "Investment" to "投资", "Other" to "其他", "Breakfast" to "早餐",
                "Lunch" to "午餐", "Dinner" to "晚餐", "Snacks" to "零食"
            )[value] ?: value
        }

        private fun ellipsize(value: String, maxWidth: Float, size: Float, bold: Boolean): String {
            // Drops one character at a time until the text plus an ellipsis fits, stopping at one
            // character even if that still overflows; it measures without letter spacing.
            if (measuredWidth(value, size, bold, 0f) <= maxWidth) return value
            var result = value
            while (result.length > 1 && measuredWidth("$result…", size, bold, 0f) > maxWidth) result = result.dropLast(1)
            return "$result…"
        }

        /**
         * Replaces the alpha channel, so 0.35 gives 89 and 0.55 gives 140 out of 255.
         */
        private fun colorWithAlpha(color: Int, alpha: Float) = Color.argb(
            (255 * alpha).toInt(), Color.red(color),
            Color.green(color), Color.blue(color),
        )
    }

    private const val PAPER = 0xFFFAFAFA.toInt()
    private const val INK = 0xFF18181B.toInt()
    private const val MUTED_INK = 0xFF6B6B70.toInt()
    private const val SOFT_INK = 0xFF3F3F46.toInt()
    private const val ACCENT = 0xFFEC4899.toInt()
    /**
     * Logical receipt width that every coordinate above assumes; render scales it to pixels.
     */
    private const val WIDTH = 340f
}
