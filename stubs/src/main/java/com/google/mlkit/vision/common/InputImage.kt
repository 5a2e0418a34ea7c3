// Stand-in for ML Kit's InputImage (only what ScreenshotOcr calls): wraps the bitmap to be read.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
