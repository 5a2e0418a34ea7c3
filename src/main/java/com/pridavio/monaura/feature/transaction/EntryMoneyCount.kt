/*
 * Pairs a currency denomination with a count and derives its value as a Double, whether it is a
 * coin, and a capped count to draw.
 */
package com.pridavio.monaura.feature.transaction

import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import java.math.BigInteger

data class EntryMoneyCount(
    val denomination: CurrencyDenomination,
    val count: BigInteger
) {
    val value: Double
        get() = denomination.value.toDouble()

    val isCoin: Boolean
        get() = denomination.kind == CurrencyDenominationKind.COIN

    /**
     * Caps the count at 10 when largest is true and at 100 otherwise, so a count of 250 yields 100
     * or 10.
     */
    fun visibleCount(largest: Boolean = false): Int = count
        .min(BigInteger.valueOf(if (largest) EntryMoneyTokens.largestLimit.toLong() else 100L))
        .toInt()
}
