/*
 * A point from which history paging resumes, pairing a timestamp with a string sort key.
 */
package com.pridavio.monaura.core.domain

import java.time.Instant

data class TransactionHistoryCursor(
    val timestamp: Instant,
    val sortKey: String,
)
