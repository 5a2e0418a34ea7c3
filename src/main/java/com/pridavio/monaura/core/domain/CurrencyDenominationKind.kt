/*
 * Tells paper notes from coins; find chooses between them through isCoin.
 */
package com.pridavio.monaura.core.domain

enum class CurrencyDenominationKind {
    NOTE,
    COIN
}
