/*
 * Joins the OCR regions' text with newlines and derives a typical line height from the region
 * bounds.
 */
package com.pridavio.monaura.screenshot

internal data class ScreenshotReading(val regions: List<ScreenshotTextRegion>) {
    val text: String get() = regions.joinToString("\n") { it.text }
    /**
     * Median of the positive heights, taking the upper middle on even counts: heights 2, 4, 6, 8
     * give index 2, so 6; no positive height gives 0.
     */
    val bodyHeight: Float get() = regions.map { it.bounds.height }.filter { it > 0f }.sorted()
        .let { it.getOrNull(it.size / 2) } ?: 0f
}
