/*
 * Failure reasons; the entry repository throws STORAGE and INVALID and maps QUOTA.
 */
package com.pridavio.monaura.screenshot

internal enum class ScreenshotFailure {
    CAPTURE,
    LOCKED,
    DISCONNECTED,
    PROTECTED,
    OCR,
    STORAGE,
    QUOTA,
    INVALID,
    SAVE
}
