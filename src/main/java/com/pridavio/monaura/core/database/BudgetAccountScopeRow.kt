/*
 * Holds a row id together with its account ids as one JSON string.
 */
package com.pridavio.monaura.core.database

data class BudgetAccountScopeRow(
    val id: String,
    val accountIdsJson: String
)
