/*
 * Lists four writing scripts: Latin, Chinese, Japanese and Korean.
 */
package com.pridavio.monaura.screenshot

enum class ScreenshotScript {
    LATIN,
    CHINESE,
    JAPANESE,
    KOREAN,
}
