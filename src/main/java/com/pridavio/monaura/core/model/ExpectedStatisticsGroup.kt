/*
 * Serializable expected total for one kind and currency, holding the amount as text plus a record
 * count.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpectedStatisticsGroup(
    val kind: String,
    val currencyCode: String,
    val amount: String,
    val recordCount: Int
)
