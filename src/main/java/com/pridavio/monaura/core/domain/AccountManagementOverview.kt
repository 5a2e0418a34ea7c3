/*
 * Carries account totals, each possibly null, with the account count and base currency code.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal

data class AccountManagementOverview(val netWorth: BigDecimal?, val assetBalance: BigDecimal?, val creditDebt: BigDecimal?, val accountCount: Int, val baseCurrencyCode: String)
