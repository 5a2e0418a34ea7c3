/*
 * Carries an optional amount value and an uncertainty flag, defaulting to null and false.
 */
package com.pridavio.monaura.screenshot

data class ScreenshotRefinedAmount(val value: String? = null, val uncertain: Boolean = false)
