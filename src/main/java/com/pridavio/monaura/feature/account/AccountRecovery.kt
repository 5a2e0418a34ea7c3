/*
 * Holds a selected account id and an optional default account id, both nullable.
 */
package com.pridavio.monaura.feature.account

data class AccountRecovery(
    val selectedId: String?,
    val defaultAccountId: String? = null,
)
