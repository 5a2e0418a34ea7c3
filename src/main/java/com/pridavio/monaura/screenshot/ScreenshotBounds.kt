/*
 * Axis-aligned box whose width and height clamp to zero when edges are inverted; it can be merged
 * with another box, tested for heavy overlap, and tested for sitting beside or under a label.
 */
package com.pridavio.monaura.screenshot

data class ScreenshotBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = (right - left).coerceAtLeast(0f)
    val height: Float get() = (bottom - top).coerceAtLeast(0f)

    fun union(other: ScreenshotBounds) = ScreenshotBounds(
        minOf(left, other.left),
        minOf(top, other.top),
        maxOf(right, other.right),
        maxOf(bottom, other.bottom),
    )

    fun overlaps(other: ScreenshotBounds): Boolean {
        val intersection = (minOf(right, other.right) - maxOf(left, other.left)).coerceAtLeast(0f) *
            (minOf(bottom, other.bottom) - maxOf(top, other.top)).coerceAtLeast(0f)
        // A 1×1 box inside a 10×10 box overlaps, since the shared area 1 is at least 65% of the
        // smaller area.
        return intersection > 0f && intersection >= minOf(width * height, other.width * other.height) * 0.65f
    }

    fun nearLabel(other: ScreenshotBounds): Boolean {
        val sameRowOverlap = minOf(bottom, other.bottom) - maxOf(top, other.top)
        val gap = maxOf(0f, maxOf(left, other.left) - minOf(right, other.right))
        // Same row: vertical overlap of at least half the shorter height and a horizontal gap up
        // to 0.55.
        if (sameRowOverlap >= minOf(height, other.height) * 0.5f && gap <= 0.55f) return true

        val sameColumnOverlap = minOf(right, other.right) - maxOf(left, other.left)
        val verticalGap = maxOf(0f, maxOf(top, other.top) - minOf(bottom, other.bottom))
        // Otherwise same column: horizontal overlap of at least half the narrower width and a
        // vertical gap within 0.9 of the shorter height, but never less than 0.008.
        return sameColumnOverlap >= minOf(width, other.width) * 0.5f &&
            verticalGap <= maxOf(0.008f, minOf(height, other.height) * 0.9f)
    }
}
