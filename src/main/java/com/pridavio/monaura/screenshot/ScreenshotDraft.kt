/*
 * Holds a transaction draft built from a screenshot: the amount stays text, the currency, category
 * and account may be null, and the id and both instants default to new values.
 */
package com.pridavio.monaura.screenshot

import com.pridavio.monaura.core.model.TransactionKind
import java.time.Instant
import java.util.UUID

data class ScreenshotDraft(
    val id: String = UUID.randomUUID().toString(),
    val amount: String = "",
    val currency: String? = null,
    val kind: TransactionKind = TransactionKind.EXPENSE,
    val categoryId: String? = null,
    val accountId: String? = null,
    val note: String = "",
    val timestamp: Instant = Instant.now(),
    val createdAt: Instant = Instant.now(),
    val revision: Long = 0,
    val recognition: String = "ready",
)
