/*
 * One coin or note of a currency; its id, file name and target pixel size derive from currency,
 * kind and face value.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode

data class CurrencyDenomination(
    val currency: CurrencyCode,
    val value: String,
    val kind: CurrencyDenominationKind
) {
    /**
     * For example, USD with NOTE and value "0.5" gives "usd_note_0_5", because dots become
     * underscores.
     */
    val id = buildString {
        append(currency.name.lowercase())
        append('_')
        append(kind.name.lowercase())
        append('_')
        append(value.replace('.', '_'))
    }
    /**
     * NOTE kinds use jpg at 1400x700 pixels; every other kind uses png at 480x480.
     */
    val fileName = "$id.${if (kind == CurrencyDenominationKind.NOTE) "jpg" else "png"}"
    val targetWidth = if (kind == CurrencyDenominationKind.NOTE) 1400 else 480
    val targetHeight = if (kind == CurrencyDenominationKind.NOTE) 700 else 480
}
