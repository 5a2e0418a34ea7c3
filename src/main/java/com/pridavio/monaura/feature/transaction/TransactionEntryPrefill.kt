/*
 * Holds a token with kind, amount text, optional currency, account and category, note and
 * timestamp as one immutable value.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.model.CurrencyCode
import java.time.Instant

data class TransactionEntryPrefill(
    val token: String,
    val kind: TransactionEntryKind,
    val amount: String,
    val currency: CurrencyCode?,
    val accountId: String?,
    val categoryId: String?,
    val note: String,
    val timestamp: Instant,
)
