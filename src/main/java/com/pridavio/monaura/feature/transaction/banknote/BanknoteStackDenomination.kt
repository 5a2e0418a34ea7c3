/*
 * Wraps a catalog denomination, parsing its value into a BigDecimal on every access; data class
 * equality follows source.
 */
package com.pridavio.monaura.feature.transaction.banknote

import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationKind

import java.math.BigDecimal

internal data class BanknoteStackDenomination(val source: CurrencyDenomination) {
    val value: BigDecimal
        get() = BigDecimal(source.value)

    val label: String
        get() = value.stripTrailingZeros().toPlainString()

    val isCoin: Boolean
        get() = source.kind == CurrencyDenominationKind.COIN
}
