package com.pridavio.monaura.core.database

/**
 * One row links one transaction to one tag by their ids.
 */
data class TransactionTagCrossRef(
    val transactionId: String,
    val tagId: String,
)
