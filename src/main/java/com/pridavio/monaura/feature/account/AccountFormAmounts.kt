/*
 * Parsed form amounts; creditLimit is null for non-credit accounts or a blank limit.
 */
package com.pridavio.monaura.feature.account

import java.math.BigDecimal

internal data class AccountFormAmounts(
    val balance: BigDecimal,
    val creditLimit: BigDecimal?,
)
