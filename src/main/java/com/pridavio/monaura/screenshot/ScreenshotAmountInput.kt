/*
 * Turns typed amount text into a positive BigDecimal, or null when it is not plain digits with at
 * most one dot or comma, exceeds 38 digits, or is finer than the currency's minor unit.
 */
package com.pridavio.monaura.screenshot

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.text.Normalizer

object ScreenshotAmountInput {
    fun parse(raw: String, currency: CurrencyCode): BigDecimal? {
        val normalized = Normalizer.normalize(raw.trim(), Normalizer.Form.NFKC)
        if (!normalized.matches(Regex("""(?:\d+(?:[.,]\d*)?|[.,]\d+)"""))) return null
        val decimal = normalized.replace(',', '.').toBigDecimalOrNull() ?: return null
        return decimal.takeIf {
            // stripTrailingZeros lets "12.50" pass a scale of 2 while "12.505" fails.
            it.signum() > 0 && it.precision() <= 38 && it.stripTrailingZeros().scale() <= currency.minorUnitScale
        }
    }
}
