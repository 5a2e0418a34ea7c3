/*
 * Prepares input for click-guided segmentation. pixels scales a bitmap to 512×512 ARGB ints, and
 * tensor packs those with click points into a direct native-order float buffer holding four values
 * per pixel in row-major order.
 */
package com.pridavio.monaura

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MagicTouchInput {
    const val SIZE = 512
    private const val CLICK_RADIUS = 3

    fun pixels(bitmap: Bitmap): IntArray {
        val scaled = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true)
        val result = IntArray(SIZE * SIZE)
        scaled.getPixels(result, 0, SIZE, 0, 0, SIZE, SIZE)
        return result
    }

    fun tensor(
        pixels: IntArray,
        clicks: List<Pair<Float, Float>>,
    ): ByteBuffer {
        require(pixels.size == SIZE * SIZE)
        // Four float channels per pixel: red, green, blue and a click mask
        val buffer = ByteBuffer
            .allocateDirect(SIZE * SIZE * 4 * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
        val values = buffer.asFloatBuffer()
        // Clicks are fractions of width and height, so (0.5, 0.25) becomes (256, 128).
        val resolved = clicks.map { (x, y) ->
            x * SIZE to y * SIZE
        }
        pixels.forEachIndexed { index, value ->
            val x = index % SIZE
            val y = index / SIZE
            // Pixel (257, 130) against click (256, 128) gives 1 + 4 = 5 ≤ 9, so it is marked.
            val clicked = resolved.any { (clickX, clickY) ->
                val dx = x - clickX
                val dy = y - clickY
                dx * dx + dy * dy <= CLICK_RADIUS * CLICK_RADIUS
            }
            // Alpha is dropped; 0xFF336699 gives red 0x33 / 255 = 0.2.
            values.put(((value shr 16) and 0xff) / 255f)
            values.put(((value shr 8) and 0xff) / 255f)
            values.put((value and 0xff) / 255f)
            // Marked pixels get 255 and all others 0.
            values.put(if (clicked) 255f else 0f)
        }
        // Writes went through the float view, so the byte buffer is rewound to start at zero for
        // its reader.
        buffer.rewind()
        return buffer
    }
}
