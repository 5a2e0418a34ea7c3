package com.pridavio.monaura.screenshot

import java.util.Locale

internal object ScreenshotOcrPolicy {

    fun script(text: String): ScreenshotScript? = when {
        // Kana is checked first because Japanese text also holds Han characters, which would
        // otherwise be read as Chinese.
        text.any { it.code in 0x3040..0x30FF } -> ScreenshotScript.JAPANESE
        text.any { it.code in 0xAC00..0xD7AF || it.code in 0x1100..0x11FF } -> ScreenshotScript.KOREAN
        text.any { it.code in 0x3400..0x9FFF } -> ScreenshotScript.CHINESE
        else -> null
    }

    /**
     * Script found in the hints wins; the locale language only decides when the hints show none.
     */
    fun primary(hints: String, locale: Locale = Locale.getDefault()): ScreenshotScript =
        script(hints) ?: when (locale.language) {
            "ja" -> ScreenshotScript.JAPANESE
            "ko" -> ScreenshotScript.KOREAN
            "zh" -> ScreenshotScript.CHINESE
            else -> ScreenshotScript.LATIN
        }

    /** Picks the script for a second OCR pass, or returns null when the text already read
     *  holds enough letters or digits and an amount was found.
     */
    fun fallback(
        primary: ScreenshotScript,
        text: String,
        amountFound: Boolean = ScreenshotParser.parse(text).amount.isNotBlank()
    ): ScreenshotScript? {
        val explicit = script(text)
        // Han characters alone do not override a Japanese or Korean primary, since those scripts
        // use them too.
        if (explicit != null && (explicit != primary &&
                !(explicit == ScreenshotScript.CHINESE && primary != ScreenshotScript.LATIN))) {
            return explicit
        }
        // At least eight letters or digits together with an amount need no further pass.
        if (text.count { it.isLetterOrDigit() } >= 8 && amountFound) return null
        // Otherwise swap between Latin and Chinese so the second pass tries a different
        // recogniser.
        return if (primary == ScreenshotScript.LATIN) ScreenshotScript.CHINESE else ScreenshotScript.LATIN
    }
}
