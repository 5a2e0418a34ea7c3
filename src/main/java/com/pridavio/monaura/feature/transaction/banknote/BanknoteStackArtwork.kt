/*
 * Renders one face bitmap per denomination of a currency's banknote stack, off the main thread.
 * build loads each denomination's artwork and turns it into either a note face, drawn into a
 * slanted parallelogram, or a coin face, drawn into a shaded oval. Both sizes grow with a
 * whole-number scale taken from screen density. Each face is marked for mipmapped drawing.
 * Denominations whose artwork fails to load get no entry in faces. The result also carries the
 * shared shadow sprites for that density.
 */
package com.pridavio.monaura.feature.transaction.banknote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.pridavio.monaura.core.designsystem.loadCurrencyArtworkBitmap
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.model.CurrencyCode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.ceil

internal class BanknoteStackArtwork(
    val currency: CurrencyCode,
    val faces: Map<BanknoteStackDenomination, Bitmap>,
    val shadows: BanknoteShadowSprites,
) {
    companion object {
        /**
         * Rounded up to a whole number, so a density of 2.0 gives 2.0 × 2.27 × 1.38 = 6.2652,
         * which becomes 7.
         */
        fun noteScale(density: Float): Float = ceil(density * 2.27 * 1.38).toFloat()

        /**
         * A density of 2.0 gives 4, and a density of 2.625 gives 5.25, which rounds up to 6.
         */
        fun coinScale(density: Float): Float = ceil(density * 2.0).toFloat()

        suspend fun build(
            context: Context,
            stack: BanknoteStackCurrency,
            repository: CustomCurrencyRepository,
            density: Float,
        ): BanknoteStackArtwork = withContext(Dispatchers.Default) {
            // Holds only the coins, in stack order, so a coin's size index is its position among
            // the coins, not among all denominations.
            val coinIds = stack.denominations.filter(BanknoteStackDenomination::isCoin)
            val noteScale = noteScale(density)
            val coinScale = coinScale(density)
            val faces = buildMap {
                stack.denominations.forEach { denomination ->
                    // Denominations without loadable artwork are left out of the faces map.
                    val source = loadCurrencyArtworkBitmap(
                        context,
                        denomination.source,
                        repository.imagePath(denomination.source),
                    ) ?: return@forEach
                    val face = if (denomination.isCoin) {
                        // If indexOf returns -1, this falls back to the first coin size.
                        val index = coinIds.indexOf(denomination).coerceAtLeast(0)
                        makeCoin(source, BanknoteProjection.coinSize(index), coinScale)
                    } else {
                        projectNote(source, noteScale)
                    }
                    prepare(face)
                    put(denomination, face)
                }
            }
            BanknoteStackArtwork(stack.currency, faces, BanknoteShadowSprites.shared(density))
        }

        private fun prepare(bitmap: Bitmap) {
            // Mipmaps keep the face smooth when it is drawn well below its full size, and
            // prepareToDraw asks the system to get the bitmap ready before its first draw.
            bitmap.setHasMipMap(true)
            bitmap.prepareToDraw()
        }

        private fun projectNote(source: Bitmap, scale: Float): Bitmap {
            // The note is laid out in a 92 × 42 unit space; with scale 7 this allocates a 644 ×
            // 294 pixel bitmap.
            val out = Bitmap.createBitmap(
                ceil(92.0 * scale.toDouble()).toInt(),
                ceil(scale.toDouble() * 42.0).toInt(),
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(out)
            canvas.scale(scale, scale)
            val topLeft = BanknoteProjection.topLeft
            val topRight = BanknoteProjection.topRight
            val bottomLeft = BanknoteProjection.bottomLeft
            val w = source.width.toFloat()
            val h = source.height.toFloat()
            // Affine map of the source rectangle onto the projected note corners.
            val matrix = Matrix().apply {
                // The row-major values send source (0,0) to topLeft, (w,0) to topRight and (0,h)
                // to bottomLeft. The fourth corner therefore lands at topRight + bottomLeft −
                // topLeft, so the note is always a parallelogram and never a true perspective
                // shape.
                setValues(
                    floatArrayOf(
                        ((topRight.x - topLeft.x) / w).toFloat(),
                        ((bottomLeft.x - topLeft.x) / h).toFloat(),
                        topLeft.x.toFloat(),
                        ((topRight.y - topLeft.y) / w).toFloat(),
                        ((bottomLeft.y - topLeft.y) / h).toFloat(),
                        topLeft.y.toFloat(),
                        0f,
                        0f,
                        1f,
                    ),
                )
            }
            canvas.drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            return out
        }

        /**
         * size is in unscaled units and picks the coin's footprint; the canvas scale converts it
         * to pixels.
         */
        private fun makeCoin(source: Bitmap, size: Pair<Double, Double>, scale: Float): Bitmap {
            val width = size.first.toFloat()
            val height = size.second.toFloat()
            val out = Bitmap.createBitmap(
                ceil(width * scale).toInt(),
                ceil(height * scale).toInt(),
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(out)
            canvas.scale(scale, scale)
            val inset = 0.50f
            // The bottom inset of 2.50 leaves room for the darker oval, which is shifted down by
            // 2.10 to look like the coin's edge.
            val rect = RectF(inset, inset, width - inset, height - 2.50f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.rgb(163, 163, 163)
            canvas.drawOval(RectF(rect.left, rect.top + 2.10f, rect.right, rect.bottom + 2.10f), paint)
            paint.color = Color.rgb(230, 230, 230)
            canvas.drawOval(rect, paint)
            // The artwork sits 0.85 units in from the sides and 0.65 units in from the top and
            // bottom.
            val art = RectF(rect.left + 0.85f, rect.top + 0.65f, rect.right - 0.85f, rect.bottom - 0.65f)
            // save and restore limit the oval clip to the artwork, so the rim stroke drawn
            // afterwards is not clipped.
            canvas.save()
            canvas.clipPath(Path().apply { addOval(art, Path.Direction.CW) })
            canvas.drawBitmap(source, null, art, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            canvas.restore()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.42f
            paint.color = Color.argb(186, 133, 133, 133)
            canvas.drawOval(rect, paint)
            return out
        }
    }
}
