/*
 * Status of the currency settings screen; only Failed carries data, its error message.
 */
package com.pridavio.monaura.feature.settings

sealed interface CurrencyScreenStatus {
    data object Loading : CurrencyScreenStatus
    data object Ready : CurrencyScreenStatus
    data object Refreshing : CurrencyScreenStatus
    data class Failed(val message: String) : CurrencyScreenStatus
}
