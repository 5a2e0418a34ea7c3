package com.pridavio.monaura.feature.main

import kotlin.math.sqrt

internal const val ReceiptRasterScale = 3f

internal const val MaxReceiptRasterPixels = 16_000_000f

internal const val MaxReceiptRasterHeight = 32_000f

/** Picks a raster scale capped so the bitmap stays within the pixel-count and height limits. */
internal fun receiptRasterScale(width: Float, height: Float): Float {
    val rasterPixels = width * height
    // 1000x2000 gives min(3, sqrt(8)≈2.83, 16) ≈ 2.83. A zero width or height divides to infinity,
    // leaving 3.
    return minOf(ReceiptRasterScale, sqrt(MaxReceiptRasterPixels / rasterPixels), MaxReceiptRasterHeight / height)
}
