/*
 * Contract for reading and changing currency settings. refreshRates suspends, and each call that
 * changes settings returns the resulting snapshot.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal

interface CurrencyRepository {
    fun load(): CurrencySettingsSnapshot

    suspend fun refreshRates(): CurrencyRefreshResult

    fun setBaseCurrency(currency: CurrencyCode): CurrencySettingsSnapshot

    fun setManualRate(currency: CurrencyCode, rateToBase: BigDecimal): CurrencySettingsSnapshot
}
