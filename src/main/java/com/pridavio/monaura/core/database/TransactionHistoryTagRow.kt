/*
 * Pairs a tag's id, name and color with a transaction id.
 */
package com.pridavio.monaura.core.database

data class TransactionHistoryTagRow(
    val transactionId: String,
    val id: String,
    val name: String,
    val color: String,
)
