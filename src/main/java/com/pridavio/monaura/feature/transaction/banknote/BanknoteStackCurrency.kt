/*
 * Builds a currency's unique denominations, largest first, and splits an amount among them
 * greedily. Each count is capped at DRAWABLE_NOTE_LIMIT. When the largest note overflows that cap,
 * the excess becomes bundles of NOTES_PER_BUNDLE. Equality depends only on the currency code.
 */
package com.pridavio.monaura.feature.transaction.banknote

import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.model.CurrencyCode

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

internal class BanknoteStackCurrency(val currency: CurrencyCode) {
    val denominations: List<BanknoteStackDenomination>

    /**
     * This is the largest note because the list is in descending order; it is null when the
     * currency has only coins.
     */
    val bundled: BanknoteStackDenomination?
        get() = denominations.firstOrNull { !it.isCoin }

    init {
        // Denominations are deduplicated by numeric value, so "5" and "5.00" collide and the first
        // one wins.
        val seen = mutableSetOf<BigDecimal>()
        denominations = CurrencyDenominationCatalog
            .forCurrency(currency)
            .filter { seen.add(BigDecimal(it.value).stripTrailingZeros()) }
            .sortedByDescending { BigDecimal(it.value) }
            .map(::BanknoteStackDenomination)
    }

    fun plan(amount: BigDecimal): BanknoteStackPlan {
        if (amount.signum() <= 0) return BanknoteStackPlan.empty
        val scale = if (currency in noFractionCurrencies) 0 else 2
        // The amount is converted to hundredths. For example, USD 12.345 becomes 12.35 and then
        // 1235, while JPY 1234.6 is first rounded to 1235 and then becomes 123500.
        var remaining = amount
            .setScale(scale, RoundingMode.HALF_UP)
            .movePointRight(2)
            .toBigIntegerExact()
        val counts = linkedMapOf<BanknoteStackDenomination, Long>()
        val drawableLimit = BigInteger.valueOf(DRAWABLE_NOTE_LIMIT)
        val denominator = BigInteger.valueOf(NOTES_PER_BUNDLE.toLong())
        var bundleCount: BigInteger? = null

        denominations.forEach { denomination ->
            val minor = denomination.value.movePointRight(2).toBigIntegerExact()
            val (quotient, remainder) = remaining.divideAndRemainder(minor)
            // USD 287 is 28700 hundredths, which splits into 100×2, 50×1, 20×1, 10×1, 5×1 and 1×2.
            // When a count is capped, the amount beyond the cap is not carried on to smaller
            // denominations.
            remaining = remainder
            if (quotient.signum() == 0) return@forEach
            if (quotient <= drawableLimit) {
                counts[denomination] = quotient.toLong()
                return@forEach
            }
            if (denomination != bundled) {
                counts[denomination] = DRAWABLE_NOTE_LIMIT
                return@forEach
            }
            // Overflow of the bundled note: loose notes are offset by the limit, the rest counted as bundles.
            counts[denomination] = DRAWABLE_NOTE_LIMIT + quotient.mod(denominator).toLong()
            bundleCount = quotient / denominator
        }
        return BanknoteStackPlan(counts, bundleCount)
    }

    /**
     * Two instances with the same code are equal whatever their catalog contents.
     */
    override fun equals(other: Any?): Boolean =
        other is BanknoteStackCurrency && other.currency == currency

    override fun hashCode(): Int = currency.hashCode()

    companion object {
        const val DRAWABLE_NOTE_LIMIT = 1_000_000_000_000L
        const val NOTES_PER_BUNDLE = 100

        private val noFractionCurrencies = setOf(CurrencyCode.JPY, CurrencyCode.KRW, CurrencyCode.VND)
    }
}
