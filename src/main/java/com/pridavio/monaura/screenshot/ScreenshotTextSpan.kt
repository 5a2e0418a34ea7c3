/*
 * Half-open character range within region text, with its bounds.
 */
package com.pridavio.monaura.screenshot

internal data class ScreenshotTextSpan(val start: Int, val end: Int, val bounds: ScreenshotBounds)
