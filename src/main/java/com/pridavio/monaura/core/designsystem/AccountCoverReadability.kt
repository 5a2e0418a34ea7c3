/*
 * Picks a readable text color for the top band and the bottom band of an account cover. Each band
 * samples a 3×12 grid placed by accountCoverSamplePoint inside a centered
 * AccountCardTokens.AspectRatio crop. Each pixel is composited over CoverBacking, and
 * accountCoverTextColor then chooses the candidate whose worst-case contrast across the samples is
 * higher.
 */
package com.pridavio.monaura.core.designsystem

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.compositeOver

fun accountCoverTextColor(samples: List<Color>): Color {
    val light = Color.White.copy(alpha = 0.9f)
    val dark = MonauraSemanticColors.negativeHighlightForeground
    val darkMinimum = samples.minimumFinanceTextContrast(dark)
    val lightMinimum = samples.minimumFinanceTextContrast(light)
    // Ties, including an empty sample list where both minimums are 1, go to the light color.
    return if (darkMinimum > lightMinimum) dark else light
}

private fun List<Color>.minimumFinanceTextContrast(text: Color): Float {
    val minimumContrast = minOfOrNull { background ->
        financeTextContrast(text, background)
    }
    // An empty sample list yields 1 instead of null.
    return minimumContrast ?: 1f
}

fun accountCoverTextColors(image: ImageBitmap): Pair<Color, Color> {
    val bitmap = image.asAndroidBitmap()
    val topColor = accountCoverTextColorsBand(
        image = image,
        bitmap = bitmap,
        top = true,
    )
    val bottomColor = accountCoverTextColorsBand(
        image = image,
        bitmap = bitmap,
        top = false,
    )
    return Pair(
        topColor,
        bottomColor,
    )
}

private fun accountCoverTextColorsBand(
    image: ImageBitmap,
    bitmap: Bitmap,
    top: Boolean,
): Color {
    // These are fractions of the cropped height, so the top band covers 10–22% and the bottom band
    // covers 80–92%.
    val verticalFractions = if (top) listOf(0.10f, 0.16f, 0.22f) else listOf(0.80f, 0.86f, 0.92f)
    val bannerColors = mutableListOf<Color>()
    for (y in verticalFractions) {
        // Dividing 1..12 by 13 gives 12 evenly spaced columns that skip both edges, so each band
        // gets 36 samples.
        for (xIndex in 1..12) {
            val position = accountCoverSamplePoint(
                width = image.width,
                height = image.height,
                x = xIndex / 13f,
                y = y,
            )
            val pixel = Color(
                bitmap.getPixel(
                    position.first,
                    position.second,
                ),
            )
            // Compositing lets translucent pixels be judged by how they look over the backing
            // color.
            bannerColors += pixel.compositeOver(AccountCardTokens.CoverBacking)
        }
    }
    return accountCoverTextColor(bannerColors)
}

/**
 * Example: for a 400×400 image, the crop is 400 wide and about 252 high. For x=0.5 and y=0.1, the
 * result is (200, 74+25.2 → 99). Values are truncated, then clamped inside the image.
 */
fun accountCoverSamplePoint(width: Int, height: Int, x: Float, y: Float): Pair<Int, Int> {
    val constrainedWidth = minOf(width.toFloat(), height.toFloat() * AccountCardTokens.AspectRatio)
    val constrainedHeight = minOf(height.toFloat(), width.toFloat() / AccountCardTokens.AspectRatio)
    return Pair(
        ((width - constrainedWidth) / 2f + constrainedWidth * x).toInt().coerceIn(0, width - 1),
        ((height - constrainedHeight) / 2f + constrainedHeight * y).toInt().coerceIn(0, height - 1),
    )
}
