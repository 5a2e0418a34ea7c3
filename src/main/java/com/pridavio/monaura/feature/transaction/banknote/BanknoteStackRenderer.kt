/*
 * Draws an animated scene of banknotes and coins onto a Canvas for animation time t. draw builds
 * one transform chain from density, the scene's table position and scale, and a shift to the
 * design center. Each lane then adds its own slide and affine transform before its loose pile,
 * coins and flying notes are drawn. The bundle lane's piles and the label are drawn afterwards in
 * the shared design space, so they appear on top. The Paint, RectF, Path and Matrix objects are
 * reused and have their alpha or contents overwritten on every call, and the label text is cached
 * between frames.
 */
package com.pridavio.monaura.feature.transaction.banknote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import java.math.BigInteger
import kotlin.math.roundToInt

/**
 * Draws a [BanknoteStackScene] onto an Android [Canvas]. The density factor
 * maps the scene's fixed design points to canvas pixels.
 */
internal class BanknoteStackRenderer(private val density: Float) {
    // Color of the bundle label text.
    var ink: Int = Color.DKGRAY
        set(value) {
            field = value
            // Pushed straight into labelPaint so the next drawLabel uses the new color without
            // rebuilding the paint.
            labelPaint.color = value
        }
    var artwork: BanknoteStackArtwork? = null
    /**
     * The default prints the exact value when present, otherwise the count: (12, null) gives "12".
     */
    var bundleText: (Long, BigInteger?) -> String = { count, exact ->
        (exact ?: count).toString()
    }
        set(value) {
            field = value
            // Resetting the cached count to the sentinel makes the next drawLabel see a mismatch,
            // unless the count is itself Long.MIN_VALUE, so the text is reformatted with the new
            // formatter.
            lastLabelCount = Long.MIN_VALUE
        }

    /**
     * Shared by note and coin faces; its alpha is reset before every face is drawn.
     */
    private val facePaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val notePaperShadow = Paint(Paint.FILTER_BITMAP_FLAG).apply { color = Color.rgb(59, 59, 59) }
    private val coinShadow = Paint(Paint.FILTER_BITMAP_FLAG).apply { color = Color.BLACK }
    private val bandFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.rgb(250, 242, 217)
    }
    private val bandStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 0.55f; color = Color.argb(143, 163, 143, 89)
    }
    private val bandEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 0.8f; color = Color.rgb(79, 99, 69)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = ink
        textSize = 13f; textAlign = Paint.Align.CENTER; typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 600, false)
        } else {
            Typeface.DEFAULT_BOLD
        }
    }
    private val rect = RectF()
    private val path = Path()
    /**
     * These cache bundleText's result, which is rebuilt only when the count, the exact value or
     * the formatter changes.
     */
    private var lastLabelCount = Long.MIN_VALUE
    private var lastLabelExact: BigInteger? = null
    private var lastLabelText: String = ""
    private val matrix = Matrix()
    private val matrixValues = FloatArray(9)

    /**
     * Translation goes through canvas.translate, so the matrix carries only the linear part, with
     * row 0 as (a, c) and row 1 as (b, d). A point (px, py) maps to (a·px + c·py, b·px + d·py).
     * With a=0, b=1, c=-1, d=0, the point (1, 0) goes to (0, 1).
     */
    private fun concat(canvas: Canvas, x: Double, y: Double, m: BAffine) {
        canvas.translate(x.toFloat(), y.toFloat())
        matrixValues[0] = m.a.toFloat()
        matrixValues[1] = m.c.toFloat()
        matrixValues[2] = 0f
        matrixValues[3] = m.b.toFloat()
        matrixValues[4] = m.d.toFloat()
        matrixValues[5] = 0f
        matrixValues[6] = 0f
        matrixValues[7] = 0f
        matrixValues[8] = 1f
        matrix.setValues(matrixValues)
        canvas.concat(matrix)
    }

    fun draw(canvas: Canvas, scene: BanknoteStackScene, t: Double) {
        // Artwork made for another currency is not drawn.
        val art = artwork?.takeIf { it.currency == scene.currency?.currency }

        // Paired with the restore at the end, so the caller's canvas state is unchanged after the
        // frame.
        canvas.save()
        val position = scene.presentedTablePosition(t)
        val scale = scene.presentedTableScale(t)
        // Density is applied first, so every later translate and scale works in design points. The
        // last translate shifts by half the design size, which puts the design's center at the
        // presented table position.
        canvas.scale(density, density)
        canvas.translate(position.x.toFloat(), position.y.toFloat())
        canvas.scale(scale.toFloat(), scale.toFloat())
        canvas.translate(
            -(BanknoteStackScene.designWidth / 2.0).toFloat(),
            -(BanknoteStackScene.designHeight / 2.0).toFloat(),
        )

        for (lane in scene.lanes) {
            val face = art?.faces?.get(lane.denomination)
            canvas.save()
            val slide = lane.presentedPosition(t)
            concat(canvas, slide.x, slide.y, lane.presentedTransform(t))
            // Resting stacks draw first (the loose pile sits under the flights).
            canvas.translate(0f, -218f)
            lane.loose?.let { if (!it.hidden) drawPile(canvas, it, face, art) }

            // Coin lanes draw resting coins and then flights. Note lanes draw only flights,
            // because their resting notes come from the loose pile.
            if (lane.denomination.isCoin) {
                for (pose in lane.restingCoins) {
                    drawCoin(canvas, lane, pose.x, pose.y, BAffine.identity, 1.0, face, art)
                }
                for (flight in lane.flights) {
                    val pose = flight.pose
                    drawCoin(canvas, lane, pose.x, pose.y, pose.m, pose.opacity, face, art)
                }
            } else {
                for (flight in lane.flights) drawFlightNote(canvas, flight.pose, face, art)
            }
            canvas.restore()
        }
        // Bundles are drawn outside any lane transform, in the centered design space, after every
        // lane.
        scene.bundleLane?.let { bundle ->
            val face = art?.faces?.get(bundle.denomination)
            for (pile in bundle.bundles) if (!pile.hidden) drawPlacedPile(canvas, pile, face, art)
            // Wraps are drawn whatever their stack's hidden flag says; only bundles check it here.
            for (wrap in bundle.wraps) drawPlacedPile(canvas, wrap.stack, face, art)
        }

        // Drawn last, so the label sits above all stacks.
        if (scene.bundleLabelVisible) drawLabel(canvas, scene, t)
        canvas.restore()
    }

    /**
     * Differs from drawPile in two ways: it also applies the pile's own scale, and it leaves the
     * hidden check to the caller.
     */
    private fun drawPlacedPile(canvas: Canvas, pile: BanknotePile, face: Bitmap?, art: BanknoteStackArtwork?) {
        canvas.save()
        canvas.translate(pile.position.x.toFloat(), pile.position.y.toFloat())
        canvas.scale(pile.scale.toFloat(), pile.scale.toFloat())
        drawPileContents(canvas, pile, face, art)
        canvas.restore()
    }

    private fun drawPile(canvas: Canvas, pile: BanknotePile, face: Bitmap?, art: BanknoteStackArtwork?) {
        if (pile.hidden) return
        canvas.save()
        canvas.translate(pile.position.x.toFloat(), pile.position.y.toFloat())
        drawPileContents(canvas, pile, face, art)
        canvas.restore()
    }

    /**
     * Sheets are drawn in list order, so later sheets cover earlier ones, and the band is drawn
     * over them all.
     */
    private fun drawPileContents(canvas: Canvas, pile: BanknotePile, face: Bitmap?, art: BanknoteStackArtwork?) {
        for (sheet in pile.faces) drawSheet(canvas, sheet, face, art)
        pile.band?.let { band ->
            path.reset()
            band.polygon.forEachIndexed { i, point ->
                if (i == 0) path.moveTo(point.x.toFloat(), point.y.toFloat()) else path.lineTo(
                    point.x.toFloat(),
                    point.y.toFloat(),
                )
            }
            path.close()
            // Fill first and stroke second, so the outline stays visible over the fill.
            canvas.drawPath(path, bandFill)
            canvas.drawPath(path, bandStroke)
            if (band.edgeOpacity > 0.0) {
                // For example, an edgeOpacity of 0.5 gives 127.5, which rounds to an alpha of 128.
                bandEdge.alpha = (band.edgeOpacity * 255).roundToInt()
                canvas.drawLine(
                    band.stamp.first.x.toFloat(), band.stamp.first.y.toFloat(),
                    band.stamp.second.x.toFloat(), band.stamp.second.y.toFloat(),
                    bandEdge,
                )
            }
        }
    }

    /** Draws one sheet (centered 92×42) through [sheet]; shared by resting and flying. */
    private fun drawSheet(canvas: Canvas, sheet: PaperPose, face: Bitmap?, art: BanknoteStackArtwork?) {
        canvas.save()
        concat(canvas, sheet.x, sheet.y, sheet.m)
        // Moves back by half of 92×42, so the sheet is centered on the pose origin and rotates
        // about its middle.
        canvas.translate(-46f, -21f)
        drawNote(canvas, sheet, face, art)
        canvas.restore()
    }

    /** Draws a flying sheet unless it has faded out completely. */
    private fun drawFlightNote(canvas: Canvas, pose: PaperPose, face: Bitmap?, art: BanknoteStackArtwork?) {
        // Skipping here avoids two bitmap draws with zero alpha.
        if (pose.opacity <= 0.0) return
        drawSheet(canvas, pose, face, art)
    }

    /** Draws the note's shadow sprite (when available) and then its face at the pose's opacity. */
    private fun drawNote(canvas: Canvas, pose: PaperPose, face: Bitmap?, art: BanknoteStackArtwork?) {
        // The shadow is drawn even when there is no face bitmap. Its alpha is shadowOpacity ×
        // opacity × 255; for example, 0.4 × 0.5 × 255 gives 51. The destination rect grows the
        // sprite by its padding on every side and moves it down by shadowOffsetY.
        art?.shadows?.note(pose.shadowRadius)?.let { sprite ->
            notePaperShadow.alpha = (pose.shadowOpacity * pose.opacity * 255).roundToInt()
            rect.set(
                -sprite.padding, (-sprite.padding + pose.shadowOffsetY).toFloat(),
                sprite.width + sprite.padding, (sprite.height + sprite.padding + pose.shadowOffsetY).toFloat(),
            )
            canvas.drawBitmap(sprite.bitmap, null, rect, notePaperShadow)
        }
        if (face == null) return
        facePaint.alpha = (pose.opacity * 255).roundToInt()
        rect.set(0f, 0f, 92f, 42f)
        canvas.drawBitmap(face, null, rect, facePaint)
    }

    /**
     * Draws a coin centered on ([x], [y]) through [m], with its shadow sprite beneath when available.
     */
    private fun drawCoin(
        canvas: Canvas,
        lane: BanknoteLane,
        x: Double,
        y: Double,
        m: BAffine,
        opacity: Double,
        face: Bitmap?,
        art: BanknoteStackArtwork?,
    ) {
        // In coinSize, first is used as the drawn width and second as the box height. The
        // translate below centers the coin on (x, y).
        if (opacity <= 0.0) return
        val render = lane.coinSize.first.toFloat()
        val box = lane.coinSize.second.toFloat()
        canvas.save()
        concat(canvas, x, y, m)
        canvas.translate(-render / 2f, -box / 2f)
        art?.shadows?.coin(lane.coinSize)?.let { sprite ->
            coinShadow.alpha = (0.25 * opacity * 255).roundToInt()
            // The shadow is nudged 0.5 right and 1.7 down relative to the coin, on top of the
            // padding.
            rect.set(
                -sprite.padding + 0.5f, -sprite.padding + 1.7f,
                sprite.padding + render + 0.5f, sprite.padding + box + 1.7f,
            )
            canvas.drawBitmap(sprite.bitmap, null, rect, coinShadow)
        }
        if (face != null) {
            facePaint.alpha = (255 * opacity).roundToInt()
            rect.set(0f, 0f, render, box)
            canvas.drawBitmap(face, null, rect, facePaint)
        }
        canvas.restore()
    }

    private fun drawLabel(canvas: Canvas, scene: BanknoteStackScene, t: Double) {
        val plan = scene.displayedBundles
        // The exact value is withheld while linkRunning is true, so the label then shows the count
        // alone.
        val exact = scene.exactBundles.takeUnless { scene.linkRunning }
        // The text is rebuilt only when the count or the exact value changes, so an unchanged
        // label does not re-run the formatter every frame.
        if (plan != lastLabelCount || exact != lastLabelExact) {
            lastLabelCount = plan
            lastLabelExact = exact
            lastLabelText = bundleText(plan, exact)
        }
        val frame = BanknoteLane.shelfLabelFrame
        canvas.save()
        canvas.translate(frame.midX.toFloat(), frame.midY.toFloat())
        // Scaled about the frame's center, because of the translate to midX and midY above.
        val scale = scene.presentedLabelScale(t).toFloat()
        canvas.scale(scale, scale)
        // ascent() is negative, so subtracting it places the baseline that far below the frame's
        // top edge. This lines the glyph tops up with the top of the frame.
        val baseline = (-frame.height / 2).toFloat() - labelPaint.ascent()
        canvas.drawText(lastLabelText, 0f, baseline, labelPaint)
        canvas.restore()
    }
}
