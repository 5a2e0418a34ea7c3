package com.pridavio.monaura.feature.transaction.banknote

import java.math.BigInteger

/**
 * What one denomination stack is being asked to show this frame: how many bundles
 * are resting in each denomination's stack.
 */
internal data class BanknoteStackPlan(
    val counts: Map<BanknoteStackDenomination, Long> = emptyMap(),
    // Non-null when the running total has outgrown the drawable range: the exact bundle
    // count, shown as a label instead of drawn bundles.
    val exactBundles: BigInteger? = null,
) {
    /**
     * Only counts are checked, so a plan holding just exactBundles still reports empty.
     */
    val isEmpty: Boolean get() = counts.isEmpty()
    /**
     * This is true whenever exactBundles is set, even if counts is not empty.
     */
    val exceedsDrawableRange: Boolean get() = exactBundles != null

    companion object {
        val empty = BanknoteStackPlan()
    }
}
