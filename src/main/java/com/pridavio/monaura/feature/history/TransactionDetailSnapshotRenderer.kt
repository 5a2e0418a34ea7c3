/*
 * Renders one transaction's detail screen into a single bitmap by drawing straight onto an Android
 * Canvas, without going through Compose layout. render works in three phases on the IO dispatcher.
 * First it loads every image and measures the pieces whose height varies: the money breakdown,
 * note text, tag rows and attachments. Next it sizes an oversized canvas from those measurements
 * and draws the header and each section from top to bottom, moving a shared cursorY down the
 * canvas as it goes. Finally it crops the canvas to the height actually drawn. Almost every draw
 * call reuses one Paint, so each helper sets its own color, size and typeface, and text is drawn
 * only while the paint style is FILL.
 */
package com.pridavio.monaura.feature.history

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import com.pridavio.monaura.core.designsystem.categorySymbol
import com.pridavio.monaura.core.designsystem.firstCategoryEmoji
import com.pridavio.monaura.core.designsystem.loadCurrencyArtworkBitmap
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.TransactionDetailMoney
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import com.pridavio.monaura.feature.main.localizedAccountName
import java.math.BigInteger
import java.util.Currency
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no fields; every measurement, image and the reused Paint are locals of render, so one
 * instance can serve any number of renders.
 */
class TransactionDetailSnapshotRenderer {
    suspend fun render(
        context: Context,
        detail: TransactionHistoryItem,
        customCurrencyRepository: CustomCurrencyRepository,
        palette: TransactionSnapshotPalette = TransactionSnapshotPalette(),
    ): Bitmap = withContext(Dispatchers.IO) {
        // Density is floored at 1 so low-density screens still get at least one pixel per dp;
        // every dp constant below is multiplied by this scale.
        val scale = context.resources.displayMetrics.density.coerceAtLeast(1f)
        // Example: density 2.75 gives 390 * 2.75 = 1072.5, truncated to a 1072-pixel-wide bitmap.
        val width = (LOGICAL_WIDTH_DP * scale).toInt()
        val padding = 20f * scale
        val contentWidth = width - padding * 2
        // Matches the transaction's code against the enum names; an unknown code leaves groups
        // empty, and the whole breakdown section and its height are then skipped.
        val currency = CurrencyCode.entries.firstOrNull { it.name == detail.currencyCode }
        val groups = currency?.let { TransactionDetailMoney.breakdown(detail.amount, it) }.orEmpty()
        val notes = groups.filter { it.denomination.kind == CurrencyDenominationKind.NOTE }
        val coins = groups.filter { it.denomination.kind != CurrencyDenominationKind.NOTE }
        // The layout is computed in dp, so the content width is divided back by scale here and its
        // results are multiplied by scale when drawn.
        val breakdownLayout = TransactionDetailMoney.layout(contentWidth / scale, notes.size, coins)
        // Keys images by denomination so the note and coin loops can look them up; an entry that
        // is null makes those loops draw a plain placeholder shape instead.
        val denominationImages = groups.associate { group ->
            group.denomination to loadCurrencyArtworkBitmap(
                context,
                group.denomination,
                customCurrencyRepository.imagePath(group.denomination),
            )
        }
        val categoryImage = detail.categoryCustomIconPath?.let { loadTransactionAttachmentBitmap(context, it) }
        // The icon string counts as an emoji only when firstCategoryEmoji returns it unchanged;
        // otherwise it is treated as a symbol name for categorySymbol.
        val categorySymbolEmoji = detail.categoryIcon?.takeIf { firstCategoryEmoji(it) == it }
        // The outgoing and incoming transfer legs are found by the sign of their amounts; for any
        // kind other than TRANSFER both stay null.
        val outMovement = detail.accountMovements.firstOrNull { movement -> movement.amount.signum() < 0 }
            .takeIf { detail.kind == TransactionKind.TRANSFER }
        val inMovement = detail.accountMovements.firstOrNull { movement -> movement.amount.signum() > 0 }
            .takeIf { detail.kind == TransactionKind.TRANSFER }
        // For transfers the source icon comes from the outgoing leg; for other kinds it comes from
        // the transaction's own account.
        val sourceImage = (if (detail.kind == TransactionKind.TRANSFER) outMovement?.accountCustomIconPath else detail.accountCustomIconPath)
            ?.let { loadTransactionAttachmentBitmap(context, it) }
        val destinationPath = if (detail.kind == TransactionKind.TRANSFER) inMovement?.accountCustomIconPath else detail.destinationAccountCustomIconPath
        val destinationImage = destinationPath?.let { loadTransactionAttachmentBitmap(context, it) }
        // A single placeholder stands in when attachments exist but none could be loaded.
        val attachments = detail.attachmentPaths.mapNotNull { loadTransactionAttachmentBitmap(context, it) }
            .ifEmpty { if (detail.attachmentPaths.isEmpty()) emptyList() else listOf(null) }
        // A note that is empty after trimming produces no layout, so the note section and its
        // reserved height are both skipped.
        val noteText = detail.note.trim().ifEmpty { null }
        val noteLayout = noteText?.let { text ->
            textLayout(text, 16f * scale, palette.foreground, width = contentWidth.toInt() - (55f * scale).toInt())
        }
        // A separate paint is used so tag widths can be measured before the shared drawing paint
        // exists.
        val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11f * scale
            typeface = Typeface.DEFAULT_BOLD
        }
        // Tag rectangles are laid out relative to the section origin and shifted to the real
        // cursor when drawn, because the cursor position is not known yet.
        val tagRects = buildList {
            var rowX = 0f
            var rowY = 0f
            detail.tags.forEach { tag ->
                val tagWidth = (tagPaint.measureText(tag.name) + 34f * scale).coerceAtMost(contentWidth)
                // Wraps to a new row only when a tag is not the first in its row, so a tag wider
                // than the content still gets a row of its own instead of looping.
                if (rowX > 0f && rowX + tagWidth > contentWidth) {
                    rowX = 0f
                    // Rows step 40dp while each tag is 32dp tall, which leaves an 8dp gap between
                    // rows.
                    rowY += 40f * scale
                }
                add(tag to RectF(rowX, rowY, rowX + tagWidth, rowY + 32f * scale))
                rowX += tagWidth + 8f * scale
            }
        }
        val tagHeight = tagRects.lastOrNull()?.second?.bottom ?: 0f
        // Counts the same rows the details card builds later: date and currency always, plus one
        // row for each of the status, statistics and budget flags.
        val infoRowCount = 2 + (if (detail.status != TransactionStatus.NORMAL) 1 else 0) +
            (if (detail.isExcludedFromStatistics) 1 else 0) + (if (detail.isExcludedFromBudget) 1 else 0)
        // Scales each image to the content width and clamps its height to 150–430dp; the
        // unloadable placeholder gets 116dp. Example at scale 2 with 700px of content: a 1000x500
        // image gives 350px, which lies inside 300–860.
        val attachmentHeights = attachments.map { image ->
            if (image == null) 116f * scale else (image.height * contentWidth / image.width).coerceIn(150f * scale, 430f * scale)
        }

        // Upper bound for the canvas; the result is cropped to the drawn content at the end.
        var height = 32f * scale + (214f + 70f) * scale
        // The breakdown estimate adds 64dp beyond the card, which covers the section title and the
        // spacing after it.
        if (groups.isNotEmpty()) height += (breakdownLayout.height + 64f) * scale
        // Covers the fixed account card and the details card. The details estimate of 24 + 58 per
        // row stays at or above the drawn 61dp per row for up to eight rows, and at most five are
        // ever built.
        height += 42f * scale + 171f * scale + 42f * scale + (24f + infoRowCount * 58f) * scale
        if (noteLayout != null) height += noteLayout.height + 78f * scale
        if (tagRects.isNotEmpty()) height += tagHeight + 64f * scale
        // The gaps term adds 12dp between attachments, matching the step used when they are drawn,
        // with no gap for a single image.
        if (attachments.isNotEmpty()) height += 54f * scale + attachmentHeights.sum() + 12f * scale * (attachments.size - 1).coerceAtLeast(0)
        // Reserves room for the read-only notice, which is drawn only for the same kinds.
        if (detail.kind in DELETE_ONLY_KINDS) height += 108f * scale
        height += 200f * scale
        // Example at scale 2 with no optional sections and normal status: 632 + 790 + 400 =
        // 1822px, which is above the 1280px floor.
        height = height.toInt().coerceAtLeast((640f * scale).toInt()).toFloat()

        // ARGB_8888 keeps full alpha, which the translucent outlines and badge fills drawn later
        // depend on.
        val bitmap = Bitmap.createBitmap(width, height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(palette.background) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // cursorY is the top of the next thing to draw. sectionTitle advances it, and each section
        // sets it to its card bottom plus spacing, so sections must be drawn in this order.
        var cursorY = 38f * scale

        // Builds a "parent > child" path from whichever names are present and falls back to the
        // uncategorized label when both are missing.
        val category = listOfNotNull(
            localizedCategoryName(detail.categoryParentName),
            localizedCategoryName(detail.categoryName),
        ).joinToString(" > ").ifEmpty { context.getString(R.string.history_uncategorized) }
        val kindLabel = context.getString(kindLabelResource(detail.kind))
        val accent = kindColor(detail.kind, palette)
        val entityTint = detail.categoryColor ?: detail.accountColor
        // Prefers the category color over the account color; a value that Color.parseColor rejects
        // falls back to the palette accent.
        val iconTint = runCatching { Color.parseColor(entityTint) }.getOrDefault(palette.accent)
        // The header block takes a fixed 284dp no matter how much of it is filled.
        val headerHeight = 284f * scale

        val iconSize = 74f * scale
        val iconLeft = (width - iconSize) / 2f
        val iconTop = cursorY
        val iconCenter = iconTop + iconSize / 2f
        paint.color = palette.card
        canvas.drawCircle(width / 2f, iconCenter, iconSize / 2f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = scale
        // Keeps the tint's RGB and replaces its alpha byte with a fixed low value, giving a faint
        // ring in the entity color.
        paint.color = iconTint and 0x00FFFFFF or 0x47000000
        canvas.drawCircle(width / 2f, iconCenter, iconSize / 2f, paint)
        paint.style = Paint.Style.FILL
        // Glyph size depends on what will be drawn, in the same priority drawEntityGlyph uses:
        // custom image, then emoji, then symbol, then the kind icon.
        val categorySymbolSize = when {
            categoryImage != null -> 42f
            categorySymbolEmoji != null -> 30.7f
            detail.categoryIcon != null -> 25.2f
            else -> 24f
        } * scale
        // Falls back to the icon for the transaction kind when the category has no icon.
        val vector = detail.categoryIcon?.let(::categorySymbol) ?: detailKindIcon(detail.kind)
        drawEntityGlyph(
            canvas = canvas,
            vector = vector,
            tint = iconTint,
            left = iconLeft + (iconSize - categorySymbolSize) / 2f,
            top = iconCenter - categorySymbolSize / 2f,
            size = categorySymbolSize,
            customImage = categoryImage,
            emoji = categorySymbolEmoji,
        )

        val badges = buildList {
            // The first badge always shows the kind, with an arrow chosen by direction, drawn in
            // the kind's accent color.
            add((if (detail.kind in setOf(TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE)) "↙ " else if (detail.kind == TransactionKind.TRANSFER) "↔ " else "↗ ") + kindLabel to accent)
            // Any non-normal status gets a badge: warning color for REFUNDED and success color for
            // every other status.
            if (detail.status != TransactionStatus.NORMAL) add(context.getString(statusLabelResource(detail.status)) to if (detail.status == TransactionStatus.REFUNDED) palette.warning else palette.success)
            if (detail.isExcludedFromStatistics) add(context.getString(R.string.history_excluded_statistics) to palette.secondary)
            if (detail.isExcludedFromBudget) add(context.getString(R.string.history_excluded_budget) to palette.secondary)
        }
        paint.textSize = 10f * scale
        paint.typeface = Typeface.DEFAULT_BOLD
        val badgeWidths = badges.map { badge -> paint.measureText(badge.first) + 22f * scale }
        // Centers the whole badge row. Example at scale 2 with widths of 100 and 80px: 180 + 16 =
        // 196, so the row starts at (780 − 196) / 2 = 292.
        var badgeX = (width - badgeWidths.sum() - 8f * scale * (badges.size - 1)) / 2f
        badges.forEachIndexed { index, badge ->
            val rect = RectF(badgeX, cursorY + 91f * scale, badgeX + badgeWidths[index], cursorY + 121f * scale)
            // Badge fills use the badge color at a very low alpha, slightly stronger on dark
            // palettes so they stay visible.
            paint.color = badge.second and 0x00FFFFFF or if (palette.isDark) 0x1B000000 else 0x05000000
            canvas.drawRoundRect(rect, 15f * scale, 15f * scale, paint)
            // The text is capped to the pill width minus 12dp, so drawCenteredText shrinks long
            // labels instead of letting them overflow the pill.
            drawCenteredText(canvas, context, badge.first, 10f, badge.second, paint, rect.centerX(), rect.top + 19f * scale, bold = true, maxWidth = rect.width() - 12f * scale)
            badgeX = rect.right + 8f * scale
        }

        val amount = formatAmount(detail)
        // Because this is an expression without else, adding a new transaction kind will not
        // compile until it is handled here.
        val amountSign = when (detail.kind) {
            TransactionKind.INCOME, TransactionKind.BALANCE_INCREASE -> "+"
            TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE -> "−"
            TransactionKind.TRANSFER -> if (detail.isTransferIn) "+ " else "− "
        }
        // If the formatted amount already starts with the same sign, that sign is stripped so it
        // is drawn only once, separately and in the accent color.
        val amountBody = amount.removePrefix(amountSign)
        val amountSize = run {
            paint.textSize = 46f * scale
            paint.typeface = Typeface.DEFAULT_BOLD
            // Shrinks the number by 1dp steps until it fits in the content width minus 34dp,
            // stopping at 7dp; the result is kept in dp because drawText multiplies by scale
            // again.
            while (paint.measureText(amountBody) > contentWidth - 34f * scale && paint.textSize > 7f * scale) paint.textSize -= scale
            paint.textSize / scale
        }
        // Measures the number at its final shrunk size before the paint is reconfigured for the
        // sign.
        val digitWidth = paint.measureText(amountBody)
        paint.configureText(amountSign, 29f, true, scale, 34f * scale)
        val signWidth = paint.measureText(amountSign) + 5f * scale
        // Centers the sign and the number together as one unit; the 5dp added to the sign width is
        // the gap between them.
        val amountX = (width - digitWidth - signWidth) / 2f
        val amountBaseline = cursorY + 179f * scale
        drawText(canvas, context, amountSign, 29f, accent, paint, amountX, amountBaseline, bold = true)
        drawText(canvas, context, amountBody, amountSize, palette.foreground, paint, amountX + signWidth, amountBaseline, bold = true)
        // The icon center equals width / 2, so the category and date lines are centered on the
        // bitmap.
        drawCenteredText(canvas, context, category, 18f, palette.foreground, paint, iconLeft + iconSize / 2f, cursorY + 216f * scale, bold = true, maxWidth = contentWidth)
        drawCenteredText(canvas, context, formatDate(detail, context), 12f, palette.secondary, paint, iconLeft + iconSize / 2f, cursorY + 242f * scale, maxWidth = contentWidth)
        cursorY += headerHeight

        // Titles are drawn upper-cased at the cursor and move it down 27dp, so a section's card
        // must be created after its title.
        fun sectionTitle(title: String) {
            drawText(canvas, context, title.uppercase(Locale.getDefault()), 10f, palette.secondary, paint, padding, cursorY + 13f * scale, bold = true)
            cursorY += 27f * scale
        }
        // Draws a filled, outlined rounded card starting at cursorY and returns its bounds. It
        // does not move the cursor, so callers set cursorY from the returned bottom, and it leaves
        // the paint style back at FILL for the text that follows.
        fun card(heightDp: Float): RectF {
            val rect = RectF(padding, cursorY, width - padding, cursorY + heightDp * scale)
            paint.color = palette.card
            canvas.drawRoundRect(rect, 27f * scale, 27f * scale, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = scale
            paint.color = palette.outline
            canvas.drawRoundRect(rect, 27f * scale, 27f * scale, paint)
            paint.style = Paint.Style.FILL
            return rect
        }

        val sectionSpacing = 30f * scale
        if (groups.isNotEmpty()) {
            sectionTitle(context.getString(R.string.history_currency_breakdown))
            val card = card(breakdownLayout.height.toFloat())
            val coinWidth = breakdownLayout.itemWidth * scale
            notes.forEachIndexed { noteIndex, group ->
                val centerX = card.left + breakdownLayout.noteLeft * scale + coinWidth / 2f + noteIndex * (coinWidth + 8f * scale)
                val image = denominationImages[group.denomination]
                // At most three notes are stacked, fanned out around the column center.
                val overlapping = group.count.min(BigInteger.valueOf(3)).toInt()
                val noteShort = TransactionDetailMoney.noteArtworkWidth(breakdownLayout.itemWidth) * scale
                val noteLong = noteShort * 2f
                // The note's center is placed one short side above a fixed point, so the rotated
                // note ends before the label row.
                val noteCenterY = card.top + 124.5f * scale - noteShort
                repeat(overlapping) { index ->
                    val offset = (index - (overlapping - 1) / 2f) * TransactionDetailMoney.noteSpread(breakdownLayout.itemWidth) * scale
                    canvas.save()
                    canvas.translate(centerX + offset, noteCenterY)
                    // The note rectangle is built landscape and rotated a quarter turn, so it
                    // appears upright; save and restore keep the rotation from affecting later
                    // draws.
                    canvas.rotate(-90f)
                    val noteRect = RectF(-noteLong / 2f, -noteShort / 2f, noteLong / 2f, noteShort / 2f)
                    if (image != null) canvas.drawBitmap(image, null, noteRect, null) else {
                        // A fixed paper-colored rounded rectangle stands in when the denomination
                        // has no artwork.
                        paint.color = Color.rgb(225, 218, 200)
                        canvas.drawRoundRect(noteRect, 4f * scale, 4f * scale, paint)
                    }
                    canvas.restore()
                }
                val label = "×${group.count}"
                val imageSize = min(27f * scale, coinWidth * 0.4f)
                val gap = 6f * scale
                val labelTextWidth = run {
                    paint.textSize = 12f * scale
                    paint.typeface = Typeface.DEFAULT_BOLD
                    // Shrinks the count label to fit the column minus 4dp; drawText below repeats
                    // the same loop with the same limit, so it reaches the same size.
                    while (paint.measureText(label) > coinWidth - 4f * scale && paint.textSize > 7f * scale) paint.textSize -= scale
                    paint.measureText(label)
                }
                // Centers the small artwork, the gap and the label together as one unit under the
                // column.
                val labelX = centerX - (imageSize + gap + labelTextWidth) / 2f
                val rowCenter = card.top + 148.5f * scale
                // The thumbnail is half as tall as it is wide, because it spans a quarter of
                // imageSize above and below the row center.
                if (image != null) canvas.drawBitmap(image, null, RectF(labelX, rowCenter - imageSize / 4f, labelX + imageSize, rowCenter + imageSize / 4f), null)
                // Subtracting half of ascent plus descent places the baseline so the text is
                // vertically centered on rowCenter.
                drawText(canvas, context, label, 12f, palette.foreground, paint, labelX + imageSize + gap, rowCenter - (paint.ascent() + paint.descent()) / 2f, bold = true, maxWidth = coinWidth - 4f * scale)
            }
            // Coin positions and sizes come from the layout in dp relative to the card; a coin
            // without artwork becomes a raised circle showing its value.
            breakdownLayout.coins.forEach { coin ->
                val x = card.left + coin.left * scale
                val y = card.top + coin.top * scale
                val size = coin.size * scale
                val image = denominationImages[coin.denomination]
                if (image != null) canvas.drawBitmap(image, null, RectF(x, y, x + size, y + size), null) else {
                    paint.color = palette.raised
                    canvas.drawCircle(x + size / 2f, y + size / 2f, size / 2f, paint)
                    drawCenteredText(canvas, context, coin.denomination.value, 8f, palette.foreground, paint, x + size / 2f, y + size / 2f + 3f * scale, bold = true, maxWidth = size - 2f * scale)
                }
            }
            cursorY = card.bottom + sectionSpacing
        }

        sectionTitle(context.getString(if (detail.kind == TransactionKind.TRANSFER) R.string.history_transfer_accounts else R.string.history_account))
        // The account card is 171dp tall and holds two 46dp icon rows, at 18dp and 99dp, joined by
        // the connector.
        val pathCard = card(171f)
        when (detail.kind) {
            TransactionKind.TRANSFER -> {
                // For transfers, each row shows its leg's localized account name and formatted
                // movement, falling back to a dash and to the transaction's own account icon and
                // color when a leg is missing.
                drawPathRow(canvas, paint, palette, scale, pathCard, 18f, context.getString(R.string.history_transfer_out), outMovement?.accountName?.let(::localizedAccountName) ?: "—", outMovement?.let(::formatMovement), detailAccountIcon(outMovement?.accountIcon ?: detail.accountIcon), outMovement?.accountColor ?: detail.accountColor, sourceImage)
                drawPathRow(canvas, paint, palette, scale, pathCard, 99f, context.getString(R.string.history_transfer_in), inMovement?.accountName?.let(::localizedAccountName) ?: "—", inMovement?.let(::formatMovement), detailAccountIcon(inMovement?.accountIcon ?: detail.destinationAccountIcon), inMovement?.accountColor ?: detail.destinationAccountColor, destinationImage)
            }
            else -> {
                // Expenses and balance decreases read from the account to the category; income and
                // balance increases read from the category to the account, so the two rows swap.
                val sourceIsAccount = detail.kind in setOf(TransactionKind.EXPENSE, TransactionKind.BALANCE_DECREASE)
                val first = if (sourceIsAccount) localizedAccountName(detail.accountName) else category
                val second = if (sourceIsAccount) category else localizedAccountName(detail.accountName)
                drawPathRow(canvas, paint, palette, scale, pathCard, 18f, context.getString(if (sourceIsAccount) R.string.history_account else R.string.history_category), first, null, if (sourceIsAccount) detailAccountIcon(detail.accountIcon) else categorySymbol(detail.categoryIcon.orEmpty()), if (sourceIsAccount) detail.accountColor else detail.categoryColor, if (sourceIsAccount) sourceImage else categoryImage, if (sourceIsAccount) null else categorySymbolEmoji)
                drawPathRow(canvas, paint, palette, scale, pathCard, 99f, context.getString(if (sourceIsAccount) R.string.history_category else R.string.history_account), second, null, if (sourceIsAccount) categorySymbol(detail.categoryIcon.orEmpty()) else detailAccountIcon(detail.accountIcon), if (sourceIsAccount) detail.categoryColor else detail.accountColor, if (sourceIsAccount) categoryImage else sourceImage, if (sourceIsAccount) categorySymbolEmoji else null)
            }
        }
        // The connector is drawn after both rows so it sits on top of the gap between the icons.
        drawPathConnector(canvas, pathCard, accent, palette, paint, scale)
        cursorY = pathCard.bottom + sectionSpacing

        sectionTitle(context.getString(R.string.history_detail_title))
        val rows = buildList {
            add(context.getString(R.string.history_date_time) to formatDate(detail, context))
            // Currency.getInstance throws for codes it does not know, in which case only the raw
            // code is shown.
            add(context.getString(R.string.history_currency) to runCatching { detail.currencyCode + " · " + Currency.getInstance(detail.currencyCode).getDisplayName(Locale.getDefault()) }.getOrDefault(detail.currencyCode))
            if (detail.status != TransactionStatus.NORMAL) add(context.getString(R.string.history_status) to context.getString(statusLabelResource(detail.status)))
            if (detail.isExcludedFromStatistics) add(context.getString(R.string.history_statistics) to context.getString(R.string.history_excluded))
            if (detail.isExcludedFromBudget) add(context.getString(R.string.history_budget) to context.getString(R.string.history_excluded_budget))
        }
        // Icons are added under the same conditions and in the same order as the rows, so
        // rowIcons[index] always pairs with rows[index].
        val rowIcons = buildList {
            add(Icons.Rounded.CalendarMonth)
            add(Icons.Rounded.Payments)
            if (detail.status != TransactionStatus.NORMAL) add(Icons.Rounded.CheckCircle)
            if (detail.isExcludedFromStatistics) add(Icons.Rounded.BarChart)
            if (detail.isExcludedFromBudget) add(Icons.Rounded.PieChart)
        }
        // Each row is 61dp, and rowCenter is the middle of the row at that index.
        val metaCard = card(rows.size * 61f)
        rows.forEachIndexed { index, row ->
            val rowCenter = metaCard.top + (30.5f + index * 61f) * scale
            paint.color = palette.raised
            paint.style = Paint.Style.FILL
            canvas.drawCircle(metaCard.left + 35f * scale, rowCenter, 17f * scale, paint)
            drawEntityGlyph(canvas, rowIcons[index], palette.accent, metaCard.left + 28.5f * scale, rowCenter - 6.5f * scale, 13f * scale)
            drawText(canvas, context, row.first, 12f, palette.secondary, paint, metaCard.left + 65f * scale, rowCenter + 4f * scale, maxWidth = contentWidth * 0.3f)
            drawRightText(canvas, context, row.second, 12f, palette.foreground, paint, metaCard.right - 18f * scale, rowCenter + 4f * scale, bold = true, maxWidth = contentWidth * 0.54f)
            // Dividers go between rows only, indented to the label column, with a faint line drawn
            // in the foreground color.
            if (index < rows.lastIndex) {
                paint.color = palette.foreground and 0x00FFFFFF or 0x12000000
                paint.strokeWidth = 0.5f * scale
                canvas.drawLine(metaCard.left + 65f * scale, metaCard.top + (61f + index * 61f) * scale, metaCard.right - 18f * scale, metaCard.top + (61f + index * 61f) * scale, paint)
            }
        }
        cursorY = metaCard.bottom + sectionSpacing

        noteLayout?.let { layout ->
            sectionTitle(context.getString(R.string.history_note))
            // The card is the text height plus 19dp of padding above and below, which the
            // translate below matches.
            val noteCard = card(layout.height / scale + 38f)
            canvas.save()
            paint.color = palette.accent
            paint.strokeWidth = 3f * scale
            // The vertical accent bar runs the height of the card inside that padding, just left
            // of the text.
            canvas.drawLine(noteCard.left + 20.5f * scale, noteCard.top + 19f * scale, noteCard.left + 20.5f * scale, noteCard.bottom - 19f * scale, paint)
            canvas.translate(noteCard.left + 36f * scale, noteCard.top + 19f * scale)
            layout.draw(canvas)
            canvas.restore()
            cursorY = noteCard.bottom + sectionSpacing
        }

        if (tagRects.isNotEmpty()) {
            sectionTitle(context.getString(R.string.history_tags))
            tagRects.forEach { (tag, relativeRect) ->
                val rect = RectF(relativeRect).apply { offset(padding, cursorY) }
                // A tag color that Color.parseColor rejects falls back to the accent, both for the
                // outline and for the dot.
                val tint = runCatching { Color.parseColor(tag.color) }.getOrDefault(palette.accent)
                paint.color = palette.raised
                paint.style = Paint.Style.FILL
                canvas.drawRoundRect(rect, 16f * scale, 16f * scale, paint)
                paint.color = tint and 0x00FFFFFF or 0x38000000
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0.7f * scale
                canvas.drawRoundRect(rect, 16f * scale, 16f * scale, paint)
                paint.style = Paint.Style.FILL
                paint.color = tint
                canvas.drawCircle(rect.left + 14f * scale, rect.centerY(), 3f * scale, paint)
                drawText(canvas, context, tag.name, 11f, palette.foreground, paint, rect.left + 23f * scale, rect.centerY() + 4f * scale, bold = true, maxWidth = rect.width() - 34f * scale)
            }
            // Tags are drawn without a card, so the cursor moves by the measured height of the tag
            // rows.
            cursorY += tagHeight + sectionSpacing
        }

        if (attachments.isNotEmpty()) {
            sectionTitle(context.getString(R.string.history_attachments))
            attachments.forEachIndexed { index, image ->
                val height = attachmentHeights[index]
                // The card height is the precomputed pixel height converted back to dp, so the
                // drawn size matches the estimate used for the canvas.
                val rect = card(height / scale)
                // Images are fitted and centered inside their card; the placeholder slot shows
                // only the unavailable text.
                if (image != null) canvas.drawBitmap(image, null, fitRect(image, rect), null) else {
                    drawText(canvas, context, context.getString(R.string.history_attachment_unavailable), 12f, palette.secondary, paint, rect.left + 16f * scale, rect.centerY())
                }
                // Each attachment moves the cursor 12dp past its card, the same gap the height
                // estimate reserved.
                cursorY = rect.bottom + 12f * scale
            }
            cursorY += 18f * scale
        }

        if (detail.kind in DELETE_ONLY_KINDS) {
            sectionTitle(context.getString(R.string.history_read_only))
            val noticeCard = card(68f)
            // The notice card is a fixed 68dp; the text is laid out 32dp narrower than the
            // content, matching its 16dp inset on each side.
            val notice = textLayout(context.getString(R.string.history_delete_only_hint), 12f * scale, palette.secondary, contentWidth.toInt() - 32f.times(scale).toInt())
            canvas.save()
            canvas.translate(noticeCard.left + 16f * scale, noticeCard.top + 14f * scale)
            notice.draw(canvas)
            canvas.restore()
            cursorY = noticeCard.bottom + 28f * scale
        }

        // The brand logo is decoded from resources on every render.
        val logo = BitmapFactory.decodeResource(context.resources, com.pridavio.monaura.core.designsystem.R.drawable.monaura_brand)
        // Pulls the footer up slightly into the spacing left by the last section.
        cursorY -= (if (detail.kind in DELETE_ONLY_KINDS) 10f else 12f) * scale
        canvas.drawBitmap(logo, null, RectF(18f * scale, cursorY + 14f * scale, 50f * scale, cursorY + 46f * scale), null)
        val titleX = 62f * scale
        drawText(canvas, context, context.getString(com.pridavio.monaura.core.designsystem.R.string.brand_name), 13f, palette.foreground, paint, titleX, cursorY + 29f * scale, bold = true)
        drawText(canvas, context, "Money, made visible.", 10f, palette.secondary, paint, titleX, cursorY + 44f * scale)

        // Crop the oversized canvas to the content actually drawn.
        Bitmap.createBitmap(bitmap, 0, 0, width, (cursorY + 60f * scale).toInt().coerceAtMost(height.toInt()))
    }

    /**
     * Builds a left-aligned layout with 1.2x line spacing and no extra font padding; render uses
     * its height both to size the note card and to reserve canvas space.
     */
    private fun textLayout(text: String, size: Float, color: Int, width: Int): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setLineSpacing(0f, 1.2f).build()
    }

    /**
     * Fits the image inside the box, keeping its aspect ratio and centering it.
     */
    private fun fitRect(image: Bitmap, box: RectF): RectF {
        // The smaller ratio makes the image fit entirely. Example: a 1000x800 image in a 700x350
        // box gives min(0.7, 0.4375) = 0.4375, so the image is drawn 437.5x350 and centered
        // horizontally.
        val fit = min(box.width() / image.width, box.height() / image.height)
        val halfWidth = image.width * fit / 2f
        val halfHeight = image.height * fit / 2f
        return RectF(box.centerX() - halfWidth, box.centerY() - halfHeight, box.centerX() + halfWidth, box.centerY() + halfHeight)
    }

    /**
     * Draws the link between the two account rows: a faint vertical line at the icon center x (18
     * + 23 = 41dp), covered in the middle by a card-colored disc holding a small downward chevron.
     */
    private fun drawPathConnector(canvas: Canvas, rect: RectF, accent: Int, palette: TransactionSnapshotPalette, paint: Paint, scale: Float) {
        val x = rect.left + 41f * scale
        val y = rect.top + 85.5f * scale
        paint.color = accent and 0x00FFFFFF or 0x40000000
        paint.strokeWidth = 2f * scale
        paint.strokeCap = Paint.Cap.ROUND
        // The line runs from 72dp to 99dp, between the first icon's bottom at 64dp and the second
        // icon's top.
        canvas.drawLine(x, rect.top + 72f * scale, x, rect.top + 99f * scale, paint)
        paint.color = palette.card
        paint.style = Paint.Style.FILL
        canvas.drawCircle(x, y, 7.5f * scale, paint)
        paint.color = accent
        paint.strokeWidth = 1.3f * scale
        // The two strokes meet below their ends and so form a V that points toward the second row.
        canvas.drawLine(x - 2.5f * scale, y - scale, x, y + 1.5f * scale, paint)
        canvas.drawLine(x, y + 1.5f * scale, x + 2.5f * scale, y - scale, paint)
        // Resets the cap to BUTT so later lines on the shared paint keep their square ends.
        paint.strokeCap = Paint.Cap.BUTT
    }

    private fun drawPathRow(
        canvas: Canvas, paint: Paint, palette: TransactionSnapshotPalette, scale: Float, card: RectF, relativeTop: Float, eyebrow: String, title: String, trailing: String?, icon: ImageVector, badgeColor: String?, image: Bitmap? = null, emoji: String? = null,
    ) {
        // A badge color that is null or rejected by Color.parseColor makes the glyph use the
        // palette accent.
        val color = runCatching { Color.parseColor(badgeColor) }.getOrDefault(palette.accent)
        val iconLeft = card.left + 18f * scale
        val iconTop = card.top + relativeTop * scale
        paint.color = palette.raised
        // The raised circle is 46dp across; the 24dp glyph is inset 11dp so it sits centered in
        // it.
        canvas.drawCircle(iconLeft + 23f * scale, iconTop + 23f * scale, 23f * scale, paint)
        drawEntityGlyph(canvas, icon, color, iconLeft + 11f * scale, iconTop + 11f * scale, 24f * scale, image, emoji)
        val textLeft = card.left + 78f * scale
        val trailingMaxWidth = card.width() * 0.42f
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 10f * scale
        paint.color = palette.secondary
        val eyebrowMaxWidth = card.width() - 94f * scale
        // Each text line shrinks in 1dp steps down to 7dp until it fits its width; the eyebrow may
        // use the card width minus the 78dp text start and a 16dp right margin.
        while (paint.measureText(eyebrow) > eyebrowMaxWidth && paint.textSize > 7f * scale) paint.textSize -= scale
        canvas.drawText(eyebrow, textLeft, card.top + (relativeTop + 16f) * scale, paint)
        var trailingWidth = 0f
        if (trailing != null) {
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textSize = 12f * scale
            while (paint.measureText(trailing) > trailingMaxWidth && paint.textSize > 7f * scale) paint.textSize -= scale
            // The trailing width is measured at its final size so the title can reserve that
            // space.
            trailingWidth = paint.measureText(trailing)
            canvas.drawText(trailing, card.right - 18f * scale - trailingWidth, card.top + (relativeTop + 38f) * scale, paint)
        }
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = 14f * scale
        paint.color = palette.foreground
        // The title gets whatever width the trailing amount leaves, minus a 14dp gap when there is
        // one, so the two never overlap on their shared baseline.
        val titleMaxWidth = card.width() - 94f * scale - trailingWidth - if (trailing == null) 0f else 14f * scale
        while (paint.measureText(title) > titleMaxWidth && paint.textSize > 7f * scale) paint.textSize -= scale
        canvas.drawText(title, textLeft, card.top + (relativeTop + 38f) * scale, paint)
    }

    /**
     * Draws a square glyph in the first form available: a custom bitmap scaled to fit and
     * centered, an emoji text glyph, or the vector image tinted a single color.
     */
    private fun drawEntityGlyph(
        canvas: Canvas,
        vector: ImageVector,
        tint: Int,
        left: Float,
        top: Float,
        size: Float,
        customImage: Bitmap? = null,
        emoji: String? = null,
    ) {
        if (customImage != null) {
            val fitScale = min(size / customImage.width, size / customImage.height)
            val scaledWidth = customImage.width * fitScale
            val scaledHeight = customImage.height * fitScale
            val scaledLeft = left + (size - scaledWidth) / 2f
            val scaledTop = top + (size - scaledHeight) / 2f
            canvas.drawBitmap(customImage, null, RectF(scaledLeft, scaledTop, scaledLeft + scaledWidth, scaledTop + scaledHeight), null)
            return
        }
        if (emoji != null) {
            val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The emoji is drawn at 82% of the box size with centered alignment; the baseline
                // math centers it vertically.
                textSize = size * 0.82f
                textAlign = Paint.Align.CENTER
            }
            val baseline = top + size / 2f - (emojiPaint.ascent() + emojiPaint.descent()) / 2f
            canvas.drawText(emoji, left + size / 2f, baseline, emojiPaint)
            return
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint }
        canvas.save()
        canvas.translate(left, top)
        // Maps the vector's viewport onto the target square, so path coordinates and stroke widths
        // below are in viewport units.
        canvas.scale(size / vector.viewportWidth, size / vector.viewportHeight)
        fun drawGroup(group: VectorGroup) {
            canvas.save()
            // Applies the group transform around its pivot: move by translation plus pivot,
            // rotate, scale, then move back by the pivot.
            canvas.translate(group.translationX + group.pivotX, group.translationY + group.pivotY)
            canvas.rotate(group.rotation)
            canvas.scale(group.scaleX, group.scaleY)
            canvas.translate(-group.pivotX, -group.pivotY)
            if (group.clipPathData.isNotEmpty()) {
                val clipPath = PathParser().addPathNodes(group.clipPathData).toPath()
                // The clip is set inside this group's save, so it applies only to the group's
                // children and is removed by the restore.
                canvas.clipPath((clipPath as? AndroidPath)?.internalPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path"))
            }
            // Child groups are drawn recursively; each path is filled and/or stroked with the
            // single tint, ignoring the brush stored in the path and keeping only its alpha.
            group.forEach { node ->
                when (node) {
                    is VectorGroup -> drawGroup(node)
                    is VectorPath -> {
                        val path = PathParser().addPathNodes(node.pathData).toPath()
                        val internalPath = (path as? AndroidPath)?.internalPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
                        internalPath.fillType = if (node.pathFillType == PathFillType.EvenOdd) Path.FillType.EVEN_ODD else Path.FillType.WINDING
                        if (node.fill != null) {
                            paint.style = Paint.Style.FILL
                            // Setting alpha after the tint color overrides the tint's own alpha
                            // with the path's fill alpha.
                            paint.alpha = (255 * node.fillAlpha).toInt()
                            canvas.drawPath(internalPath, paint)
                        }
                        if (node.stroke != null) {
                            paint.style = Paint.Style.STROKE
                            paint.strokeWidth = node.strokeLineWidth
                            paint.alpha = (255 * node.strokeAlpha).toInt()
                            canvas.drawPath(internalPath, paint)
                        }
                    }
                }
            }
            canvas.restore()
        }
        drawGroup(vector.root)
        canvas.restore()
    }

    /**
     * Sets the size in dp times scale and shrinks by one dp per step while the text is wider than
     * maxWidth. Example at scale 2 with size 12: 24px steps down to 14px, which is 7dp, and stops
     * there.
     */
    private fun Paint.configureText(text: String, size: Float, bold: Boolean, scale: Float, maxWidth: Float) {
        textSize = size * scale
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        while (measureText(text) > maxWidth && textSize > 7f * scale) textSize -= scale
    }

    /**
     * Draws left-aligned at a baseline. Density is read again from the context, which equals
     * render's scale, and the paint style is left as the caller set it.
     */
    private fun drawText(canvas: Canvas, context: Context, text: String, size: Float, color: Int, paint: Paint, x: Float, y: Float, bold: Boolean = false, maxWidth: Float = Float.MAX_VALUE) {
        paint.color = color
        paint.configureText(text, size, bold, context.resources.displayMetrics.density.coerceAtLeast(1f), maxWidth)
        canvas.drawText(text, x, y, paint)
    }

    private fun drawRightText(canvas: Canvas, context: Context, text: String, size: Float, color: Int, paint: Paint, rightX: Float, y: Float, bold: Boolean = false, maxWidth: Float = Float.MAX_VALUE) {
        paint.color = color
        paint.configureText(text, size, bold, context.resources.displayMetrics.density.coerceAtLeast(1f), maxWidth)
        // Measures after shrinking so the text ends exactly at rightX.
        canvas.drawText(text, rightX - paint.measureText(text), y, paint)
    }

    private fun drawCenteredText(canvas: Canvas, context: Context, text: String, size: Float, color: Int, paint: Paint, centerX: Float, y: Float, bold: Boolean = false, maxWidth: Float = Float.MAX_VALUE) {
        paint.color = color
        paint.configureText(text, size, bold, context.resources.displayMetrics.density.coerceAtLeast(1f), maxWidth)
        // Measures after shrinking and starts half that width to the left of centerX.
        canvas.drawText(text, centerX - paint.measureText(text) / 2f, y, paint)
    }

    companion object {
        /**
         * Public logical width in dp; the bitmap width in pixels is this times the floored
         * density.
         */
        const val LOGICAL_WIDTH_DP = 390
        /**
         * Transaction kinds that get the read-only notice section and the extra 108dp reserved for
         * it in the canvas estimate.
         */
        private val DELETE_ONLY_KINDS = setOf(
            TransactionKind.TRANSFER,
            TransactionKind.BALANCE_INCREASE,
            TransactionKind.BALANCE_DECREASE,
        )
    }
}
