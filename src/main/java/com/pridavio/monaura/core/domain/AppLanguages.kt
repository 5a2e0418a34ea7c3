/*
 * Maps locale identifiers onto the supported language tags and their native display names.
 */
package com.pridavio.monaura.core.domain

import java.util.Locale

object AppLanguages {
    val supported = listOf("en", "zh-Hans", "es", "fr", "pt-BR", "id", "ko", "ja", "zh-Hant")
    private val names = mapOf(
        "en" to "English",
        "zh-Hans" to "简体中文",
        "es" to "Español",
        "fr" to "Français",
        "pt-BR" to "Português (Brasil)",
        "id" to "Bahasa Indonesia",
        "ko" to "한국어",
        "ja" to "日本語",
        "zh-Hant" to "繁體中文",
    )

    fun resolve(identifier: String): String {
        // Underscores become hyphens so forms like zh_TW parse as language tags.
        val locale = Locale.forLanguageTag(identifier.replace('_', '-'))
        // Chinese picks Traditional for the Hant script or the TW, HK or MO regions, otherwise
        // Simplified; id and in map to id, any Portuguese to pt-BR, and other unsupported
        // languages to en.
        return when (locale.language) {
            "zh" -> if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-Hant" else "zh-Hans"
            "id", "in" -> "id"
            "pt" -> "pt-BR"
            else -> locale.language.takeIf { it in supported } ?: "en"
        }
    }

    /**
     * resolve only returns keys present in names, so getValue finds a match.
     */
    fun nativeName(identifier: String): String = names.getValue(resolve(identifier))
}
