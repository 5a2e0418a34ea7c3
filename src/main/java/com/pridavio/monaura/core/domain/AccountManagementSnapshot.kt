/*
 * Bundles the managed accounts with their overview; Empty has no accounts, zero totals and a CNY
 * base currency.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal

data class AccountManagementSnapshot(val accounts: List<ManagedAccount>, val overview: AccountManagementOverview) {
    companion object {
        val Empty = AccountManagementSnapshot(emptyList(), AccountManagementOverview(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0, "CNY"))
    }
}
