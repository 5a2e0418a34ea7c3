/*
 * Maps theme modes to stored strings; unknown or null values fall back to defaultMode, which is
 * LIGHT.
 */
package com.pridavio.monaura.core.domain

enum class AppThemeMode(val storageValue: String) {
    LIGHT("light"),
    DARK("dark"),
    SYSTEM("system");

    companion object {
        val defaultMode: AppThemeMode = LIGHT

        fun fromStorage(value: String?): AppThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: defaultMode
    }
}
