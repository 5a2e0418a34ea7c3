/*
 * Bundles the settings snapshot produced by a rate refresh with a provider name.
 */
package com.pridavio.monaura.core.domain

data class CurrencyRefreshResult(
    val snapshot: CurrencySettingsSnapshot,
    val providerName: String,
)
