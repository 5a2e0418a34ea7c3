/*
 * Returns the emoji that opens a string, or null if none is accepted. Keycaps and
 * regional-indicator pairs are matched directly; other input goes through element, then
 * joiner-linked elements and a tag sequence extend the match.
 */
package com.pridavio.monaura.core.designsystem

fun firstCategoryEmoji(value: String): String? {
    fun codeAt(index: Int): Int = if (index < value.length) value.codePointAt(index) else -1

    fun Int.inRanges(ranges: Array<IntRange>): Boolean = ranges.any { this in it }

    // Returns the index just after one emoji with its selector and modifier, and whether it shows
    // as emoji.
    fun element(start: Int): Pair<Int, Boolean>? {
        val cp = codeAt(start)
        if (!cp.inRanges(EmojiProperties.emoji)) return null
        if (cp in 0x1F3FB..0x1F3FF) return null
        // Digits and # * are in the emoji ranges but are text by default.
        if (cp in 0x30..0x39 || cp == 0x23 || cp == 0x2A) return null
        var i = start + Character.charCount(cp)
        if (codeAt(i) == 0xFE0E) return null // text-presentation selector
        var emojiVs = cp.inRanges(EmojiProperties.presentation)
        if (codeAt(i) == 0xFE0F) {
            emojiVs = true
            i += 1
        }
        if (cp.inRanges(EmojiProperties.modifierBase)) {
            val next = codeAt(i)
            if (next in 0x1F3FB..0x1F3FF) {
                // Skin-tone modifiers are supplementary code points, so each takes two chars.
                i += 2
                emojiVs = true
            }
        }
        return i to emojiVs
    }

    val cp0 = codeAt(0)
    if (cp0 < 0) return null
    if (cp0 in 0x1F3FB..0x1F3FF) return null

    if (cp0 in 0x30..0x39 || cp0 == 0x23 || cp0 == 0x2A) {
        // Keycap sequence: base, optional emoji selector, combining enclosing keycap
        val keycapAt = if (codeAt(1) == 0xFE0F) 2 else 1
        // Example: for "1️⃣", keycapAt is 2 and the result is the first three chars.
        if (codeAt(keycapAt) == 0x20E3) return value.substring(0, keycapAt + 1)
        return null
    }

    if (cp0 in 0x1F1E6..0x1F1FF) {
        val second = codeAt(2)
        // Two regional indicators make a four-char flag; a lone indicator returns two chars.
        val end = if (second in 0x1F1E6..0x1F1FF) 4 else 2
        return value.substring(0, end)
    }

    val first = element(0) ?: return null
    var end = first.first
    var sawJoin = false
    while (codeAt(end) == 0x200D) {
        val joined = element(end + 1) ?: break
        end = joined.first
        sawJoin = true
    }
    var tag = end
    while (codeAt(tag) in 0xE0020..0xE007E) tag += 2
    if (tag > end && codeAt(tag) == 0xE007F) end = tag + 2
    // A text-default symbol with no FE0F, modifier or joiner is not taken as emoji.
    if (first.second || sawJoin) {
        return value.substring(0, end)
    }
    return null
}
