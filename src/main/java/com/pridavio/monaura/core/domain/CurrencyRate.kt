/*
 * Describes one currency's rate to the base currency. isAvailable holds only when the rate is
 * non-null and strictly positive, so zero or negative rates count as unavailable.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.time.Instant

data class CurrencyRate(
    val currency: CurrencyCode,
    val rateToBase: BigDecimal?,
    val source: CurrencyRateSource?,
    val updatedAt: Instant?,
) {
    val isAvailable: Boolean
        get() = rateToBase != null && rateToBase.signum() > 0
}
