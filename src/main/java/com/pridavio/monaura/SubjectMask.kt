/*
 * Turns a grid of per-pixel foreground confidences into a solid subject mask and cuts a bitmap out
 * by alpha with it. from thresholds the values and keeps only the largest 4-connected region. It
 * then fills every hole by flood-filling background inward from the frame border. The constructor
 * is private, so every mask comes from there as a non-empty row-major grid. applyTo stretches the
 * mask over a bitmap of any size with bilinear sampling and scales each pixel's alpha by it.
 */
package com.pridavio.monaura

import android.graphics.Bitmap
import kotlin.math.floor

/** Binary subject mask built from per-pixel foreground confidence values. */
class SubjectMask private constructor(
    private val inside: BooleanArray,
    val width: Int,
    val height: Int,
) {
    /** Fraction of the mask marked as subject. */
    val coverage: Double = inside.count { it }.toDouble() / inside.size

    /**
     * Row-major lookup with no clamping, so x must lie in 0 until width and y in 0 until height.
     */
    fun contains(
        x: Int,
        y: Int,
    ): Boolean = inside[y * width + x]

    /** Returns a copy of [bitmap] whose alpha is scaled by the bilinearly sampled mask. */
    fun applyTo(bitmap: Bitmap): Bitmap {
        // Works on a mutable ARGB_8888 copy, so the caller's bitmap is left untouched and every
        // pixel has an alpha byte to scale.
        val foreground = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        foreground.setHasAlpha(true)
        val row = IntArray(foreground.width)
        for (y in 0 until foreground.height) {
            foreground.getPixels(row, 0, foreground.width, 0, y, foreground.width, 1)
            // Maps the pixel centre into mask coordinates. For example, a 4-row mask on an 8-row
            // bitmap gives mapY = 0.5 * 4 / 8 - 0.5 = -0.25 for y = 0, so y0 = -1 and dy = 0.75,
            // and sample clamps row -1 to row 0.
            val mapY = ((y.toFloat() + 0.5f) * height / foreground.height) - 0.5f
            val y0 = floor(mapY).toInt()
            val dy = mapY - y0
            for (x in row.indices) {
                val mapX = ((x.toFloat() + 0.5f) * width / foreground.width) - 0.5f
                val x0 = floor(mapX).toInt()
                val dx = mapX - x0
                val top = sample(x0, y0) * (1f - dx) + sample(x0 + 1, y0) * dx
                val bottom = sample(x0, y0 + 1) * (1f - dx) + sample(x0 + 1, y0 + 1) * dx
                val alpha = top * (1f - dy) + bottom * dy
                val value = row[x]
                // Takes the top byte as 0..255, multiplies it by the 0..1 blend and truncates (255
                // * 0.5 gives 127), then puts back the RGB bytes unchanged.
                row[x] = ((value ushr 24) * alpha).toInt() shl 24 or (value and 0x00_FF_FF_FF)
            }
            foreground.setPixels(row, 0, foreground.width, 0, y, foreground.width, 1)
        }
        return foreground
    }

    private fun sample(
        x: Int,
        y: Int,
    ): Float {
        // Clamping repeats the edge cells, so neighbours just outside the mask read the nearest
        // border value instead of going out of range.
        val clampedY = y.coerceIn(0, height - 1)
        val clampedX = x.coerceIn(0, width - 1)
        return if (inside[clampedY * width + clampedX]) 1f else 0f
    }

    companion object {
        /**
         * Build a mask from foreground confidence values.
         *
         * @param confidence per-pixel confidence, length width * height.
         */
        fun from(
            confidence: FloatArray,
            width: Int,
            height: Int,
            threshold: Float = 0.5f,
        ): SubjectMask {
            require(confidence.size == width * height)
            require(width > 0 && height > 0)

            // Pixels at or above the threshold count as foreground.
            val dense = BooleanArray(confidence.size) { confidence[it] >= threshold }
            // Drops every smaller blob, so specks apart from the main subject do not survive.
            val solid = largestComponent(dense, width, height)

            // Flood-fill from the frame border through background; whatever it cannot reach
            // is the subject, holes included.
            val background = BooleanArray(solid.size)
            // Each index is marked as background before it is pushed, so it is pushed at most once
            // and a stack the size of the grid cannot overflow.
            val stack = IntArray(solid.size)
            var sp = 0

            fun seed(index: Int) {
                if (!solid[index] && !background[index]) {
                    background[index] = true
                    stack[sp++] = index
                }
            }
            // Seeds the top and bottom rows, then the left and right columns. Corners are seeded
            // twice, but the background check ignores the repeats.
            for (x in 0 until width) {
                seed(x)
                seed((height - 1) * width + x)
            }
            for (y in 0 until height) {
                seed(y * width)
                seed(y * width + (width - 1))
            }
            while (sp > 0) {
                val index = stack[--sp]
                val x = index % width
                val y = index / width
                if (x > 0) seed(index - 1)
                if (x < width - 1) seed(index + 1)
                if (y > 0) seed(index - width)
                if (y < height - 1) seed(index + width)
            }
            // If no pixel passed the threshold, the border fill reaches every cell, the mask is
            // empty and coverage is 0.
            val inside = BooleanArray(solid.size) { !background[it] }
            return SubjectMask(inside, width, height)
        }

        /** Keeps only the largest 4-connected foreground region. */
        private fun largestComponent(
            dense: BooleanArray,
            width: Int,
            height: Int,
        ): BooleanArray {
            // A label of 0 means unvisited; regions get labels 1, 2 and so on in scan order.
            val label = IntArray(dense.size)
            val queue = IntArray(dense.size)
            var best = 0
            var bestSize = 0
            var next = 0
            for (start in dense.indices) {
                if (!dense[start] || label[start] != 0) continue
                next++
                queue[0] = start
                label[start] = next
                var size = 1
                var head = 0
                // Breadth-first fill: entries before head are done and those up to size are
                // waiting. Every labelled pixel enters the queue once, so it never outgrows the
                // grid.
                while (head < size) {
                    val index = queue[head++]
                    val x = index % width
                    val y = index / width
                    val neighbours =
                        intArrayOf(
                            if (x > 0) index - 1 else -1,
                            if (x < width - 1) index + 1 else -1,
                            if (y > 0) index - width else -1,
                            if (y < height - 1) index + width else -1,
                        )
                    for (n in neighbours) {
                        if (n >= 0 && dense[n] && label[n] == 0) {
                            label[n] = next
                            queue[size++] = n
                        }
                    }
                }
                // The strict comparison keeps the region found first when two are equally large.
                if (size > bestSize) {
                    bestSize = size
                    best = next
                }
            }
            // best stays 0 when nothing is foreground, which gives an all-false array.
            return BooleanArray(dense.size) { best != 0 && label[it] == best }
        }
    }
}
