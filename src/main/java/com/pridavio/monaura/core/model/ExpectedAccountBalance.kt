/*
 * Serializable expected balance for one account, with currency code and amount held as strings.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpectedAccountBalance(
    val accountId: String,
    val currencyCode: String,
    val amount: String
)
