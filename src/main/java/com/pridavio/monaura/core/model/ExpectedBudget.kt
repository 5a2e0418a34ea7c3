/*
 * Serializable record of a budget's spent amount, kept as text, with its currency code.
 */
package com.pridavio.monaura.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExpectedBudget(val budgetId: String, val spent: String, val currencyCode: String)
