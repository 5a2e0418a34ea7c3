/*
 * Carries a ScreenshotFailure reason, using its enum name as the message.
 */
package com.pridavio.monaura.screenshot

internal class ScreenshotException(
    val reason: ScreenshotFailure,
    cause: Throwable? = null
) : Exception(reason.name, cause)
