/*
 * Checks budget names by counting grapheme clusters in the trimmed text, accepting non-blank names
 * of up to fifty such characters.
 */
package com.pridavio.monaura.core.model

import java.text.BreakIterator
import java.util.Locale

object BudgetNamePolicy {
    private const val MAX_GRAPHEME_COUNT = 50

    // Counts user-perceived characters of the trimmed value.
    fun count(value: String): Int {
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(value.trim())
        var count = 0
        while (iterator.next() != BreakIterator.DONE) {
            count += 1
        }
        return count
    }

    fun isValid(value: String): Boolean {
        // Blank or whitespace-only names fail before counting, since trimming leaves them empty.
        return value.trim().isNotEmpty() && count(value) <= MAX_GRAPHEME_COUNT
    }
}
