/*
 * Positions trend bars in dp, with a gap before each bar and after the last.
 */
package com.pridavio.monaura.feature.main

internal data class StatisticsTrendLayout(
    val pointWidth: Float,
    val gap: Float,
    val count: Int,
) {
    val width: Float get() = count * (pointWidth + gap) + gap

    /**
     * E.g. width 24, gap 8: the centres are 20, 52 and 84.
     */
    fun center(index: Int): Float = gap + pointWidth / 2f + index * (pointWidth + gap)
}
