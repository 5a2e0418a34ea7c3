/*
 * Maps accent presets to stored strings; unknown or null values fall back to GOLD.
 */
package com.pridavio.monaura.core.domain

enum class AppAccentPreset(val storageValue: String) {
    GOLD("gold"),
    OCEAN("ocean"),
    PINE("pine"),
    DUSK("dusk");

    companion object {
        fun fromStorage(value: String?): AppAccentPreset =
            entries.firstOrNull { it.storageValue == value } ?: GOLD
    }
}
