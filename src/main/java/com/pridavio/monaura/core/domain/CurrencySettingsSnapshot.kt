/*
 * Holds each currency's rate to a base currency and converts amounts through them; conversion and
 * the refresh check both go through rate, which gives the base currency one and drops non-positive
 * rates.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.MathContext
import java.time.Duration
import java.time.Instant

data class CurrencySettingsSnapshot(
    val baseCurrency: CurrencyCode,
    val rates: List<CurrencyRate>,
    val lastApiUpdate: Instant?,
) {
    fun needsAutomaticRefresh(now: Instant): Boolean {
        val hasAllRates = CurrencyCode.entries.all { rate(it) != null }
        if (!hasAllRates) return true

        val lastUpdate = lastApiUpdate ?: return true
        // A last update later than now counts as stale, not fresh.
        if (lastUpdate > now) return true
        return Duration.between(lastUpdate, now) >= Duration.ofHours(24)
    }

    fun rate(currencyCode: String): BigDecimal? {
        // An unknown code makes valueOf throw, which is caught and turned into null.
        val currency = currencyCode
            .let { code -> runCatching { CurrencyCode.valueOf(code) }.getOrNull() }
            ?: return null

        return rate(currency)
    }

    fun rate(currency: CurrencyCode): BigDecimal? {
        return when {
            currency == baseCurrency -> BigDecimal.ONE
            else -> rates.firstOrNull { rate -> rate.currency == currency }?.rateToBase
        }?.takeIf { rate -> rate.signum() > 0 }
    }

    fun convert(
        amount: BigDecimal,
        fromCurrencyCode: String,
        toCurrencyCode: String = baseCurrency.name,
    ): BigDecimal? {
        // Equal codes return the amount unchanged, even when the code is unknown.
        if (fromCurrencyCode == toCurrencyCode) return amount

        val fromRate = rate(fromCurrencyCode) ?: return null
        val toRate = rate(toCurrencyCode) ?: return null
        // Converts through the base: 10 with a from-rate of 2 and a to-rate of 4 gives 10 × 2 / 4
        // = 5.
        return amount
            .multiply(fromRate, MathContext.DECIMAL128)
            .divide(toRate, MathContext.DECIMAL128)
            .stripTrailingZeros()
    }
}
