// Stand-in for ML Kit's Japanese recognizer options (only what ScreenshotOcr calls).
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder {
        fun build() = JapaneseTextRecognizerOptions()
    }
}
