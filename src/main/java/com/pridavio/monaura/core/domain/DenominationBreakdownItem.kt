/*
 * Pairs a denomination with a count held as an unbounded BigInteger.
 */
package com.pridavio.monaura.core.domain

import java.math.BigInteger

data class DenominationBreakdownItem(
    val denomination: CurrencyDenomination,
    val count: BigInteger,
)
