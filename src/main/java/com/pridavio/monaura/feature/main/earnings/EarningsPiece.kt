/*
 * Holds one denomination piece with its value in minor units, plus the denomination's kind and id.
 */
package com.pridavio.monaura.feature.main.earnings

import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationKind

data class EarningsPiece(
    val denomination: CurrencyDenomination,
    val minor: Long
) {
    val coin: Boolean
        get() = denomination.kind == CurrencyDenominationKind.COIN

    val key: String
        get() = denomination.id
}
