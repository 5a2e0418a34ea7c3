/*
 * Pairs a draft id with the requestedAt value kept per navigation ticket.
 */
package com.pridavio.monaura.screenshot

data class ScreenshotEntryRequest(val id: String, val requestedAt: Long)
