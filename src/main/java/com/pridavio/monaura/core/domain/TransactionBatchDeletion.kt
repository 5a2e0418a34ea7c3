/*
 * Records which transaction ids were deleted together, when, and when that record expires.
 */
package com.pridavio.monaura.core.domain

data class TransactionBatchDeletion(
    val ids: Set<String>,
    val deletedAt: Long,
    val expiresAt: Long
)
