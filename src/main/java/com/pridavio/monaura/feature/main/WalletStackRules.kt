/*
 * Sizes the card stack from its card count, puts the selected id first, and turns swipes into
 * steps through the ids. A missing or null choice falls back to the first id, which ordering and
 * cycling both rely on.
 */
package com.pridavio.monaura.feature.main

import kotlin.math.absoluteValue

// Pure sizing, ordering and swipe rules for the wallet card stack.
object WalletStackRules {
    const val CollapsedHeight = 204f
    const val HorizontalIntentRatio = 1.1f

    fun height(count: Int, expanded: Boolean): Float = if (expanded && count > 0) {
        // Five expanded cards give 192 + 72 × 4 = 480; a single card gives 192, so the 204 floor
        // wins.
        maxOf(CollapsedHeight, 192f + spacing(count) * (count - 1))
    } else {
        CollapsedHeight
    }

    fun selected(ids: List<String>, selectedId: String?): String? =
        selectedId?.takeIf(ids::contains) ?: ids.firstOrNull()

    fun ordered(ids: List<String>, selectedId: String?): List<String> {
        if (ids.isEmpty()) return emptyList()
        val start = ids.indexOf(selected(ids, selectedId))
        return ids.drop(start) + ids.take(start)
    }

    fun cycle(ids: List<String>, selectedId: String?, direction: Int): String? {
        if (ids.isEmpty()) return null
        // floorMod wraps around, so stepping -1 from index 0 of three ids lands on index 2.
        return ids[Math.floorMod(ids.indexOf(selected(ids, selectedId)) + direction, ids.size)]
    }

    // Returns 1 for a leftward swipe, -1 for rightward, 0 when neither distance nor velocity is enough.
    fun swipeDirection(distanceDp: Float, velocityDp: Float): Int {
        if (distanceDp.absoluteValue < 28f && velocityDp.absoluteValue < 280f) return 0
        val signal = distanceDp.takeIf { it.absoluteValue > 4f } ?: velocityDp
        return if (signal < 0f) 1 else -1
    }

    fun spacing(count: Int): Float = if (count <= 3) 94f else 72f
}
