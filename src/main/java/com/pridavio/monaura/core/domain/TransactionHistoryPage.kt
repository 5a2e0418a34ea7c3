/*
 * One page of history items plus a hasMore flag.
 */
package com.pridavio.monaura.core.domain

data class TransactionHistoryPage(
    val items: List<TransactionHistoryItem>,
    val hasMore: Boolean,
)
