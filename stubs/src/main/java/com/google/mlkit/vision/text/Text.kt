// Stand-in for ML Kit's Text result (only the members ScreenshotOcr reads).
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?)
}
