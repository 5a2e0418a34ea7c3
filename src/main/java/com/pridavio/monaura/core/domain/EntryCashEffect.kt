/*
 * Lists the entry cash effects with the strings used to persist them, and maps a stored string
 * back to an effect, defaulting to CLASSIC.
 */
package com.pridavio.monaura.core.domain

enum class EntryCashEffect(val storageValue: String) {
    CLASSIC("classic"),
    BANKNOTE_STACK("banknoteStack");

    companion object {
        val defaultEffect: EntryCashEffect = CLASSIC
        /**
         * Null, unknown and differently cased strings all resolve to CLASSIC.
         */
        fun fromStorage(value: String?): EntryCashEffect = entries.firstOrNull { it.storageValue == value }
            ?: defaultEffect
    }
}
