/*
 * Matches free text against keyword rules by substring containment after normalizing both sides.
 */
package com.pridavio.monaura.screenshot

import java.text.Normalizer
import java.util.Locale

internal object ScreenshotMatcher {
    /**
     * NFKC, root-locale lowercase and whitespace removal make "Coffee Shop" and "coffee\nshop"
     * both "coffeeshop".
     */
    fun normalize(value: String) = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
        .filterNot(Char::isWhitespace)

    /**
     * Splits on lines, trims, drops blanks and removes duplicates by normalized form, keeping the
     * first spelling.
     */
    fun keywords(value: String) = value.lines()
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinctBy(::normalize)

    fun first(
        text: String,
        rules: List<ScreenshotRule>,
        eligible: Set<String>,
        account: Boolean = false,
    ): ScreenshotRule? {
        // Text that normalizes to empty matches nothing.
        val source = normalize(text).ifEmpty { return null }
        return rules.firstOrNull { rule ->
            val id = if (account) rule.accountId else rule.categoryId
            rule.enabled && id in eligible && rule.keywords.isNotEmpty() && run {
                val values = rule.keywords.map(::normalize)
                // all-rules need every keyword and others need any one; a keyword that normalizes
                // to empty never counts as a match.
                if (rule.all) values.all { it.isNotEmpty() && it in source } else values.any { it.isNotEmpty() && it in source }
            }
        }
    }
}
