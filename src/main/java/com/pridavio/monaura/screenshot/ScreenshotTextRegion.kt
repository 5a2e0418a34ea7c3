/*
 * Recognized text block with its box, per-character spans and amount confidence flags.
 */
package com.pridavio.monaura.screenshot

internal data class ScreenshotTextRegion(
    val text: String,
    val bounds: ScreenshotBounds,
    val spans: List<ScreenshotTextSpan> = emptyList(),
    val confirmedAmount: String? = null,
    val uncertainAmount: Boolean = false,
    val uncertainLabel: Boolean = false,
) {
    /**
     * Span end is exclusive. Range 2..4 matches span 4–6 but not 5–7. With no match, it falls back
     * to bounds.
     */
    fun boundsFor(range: IntRange): ScreenshotBounds =
        spans.filter { it.start <= range.last && it.end > range.first }.map(ScreenshotTextSpan::bounds).reduceOrNull(ScreenshotBounds::union) ?: bounds
}
