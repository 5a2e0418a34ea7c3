// Stand-in for ML Kit's Korean recognizer options (only what ScreenshotOcr calls).
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
