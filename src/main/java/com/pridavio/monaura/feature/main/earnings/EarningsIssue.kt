/*
 * Enumerates six issue kinds covering the exchange rate, the converted range and several saves.
 */
package com.pridavio.monaura.feature.main.earnings

internal enum class EarningsIssue {
    EXCHANGE_RATE,
    CONVERTED_RANGE,
    CONVERTED_SAVE,
    VISIBILITY_SAVE,
    SOUND_SAVE,
    COINS_SAVE
}
