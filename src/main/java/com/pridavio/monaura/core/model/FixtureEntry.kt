/*
 * Serializable entry record tying a transaction to an account and currency, keeping signed amount
 * and posting time as strings.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FixtureEntry(
    val id: String,
    val transactionId: String,
    val accountId: String,
    val currencyCode: String,
    val signedAmount: String,
    val postedAt: String,
    val isSoftDeleted: Boolean,
)
