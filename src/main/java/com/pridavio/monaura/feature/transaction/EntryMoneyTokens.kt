/*
 * Holds money drawing sizes and gaps, and derives note sizes and repeatable offsets from a value
 * or index.
 */
package com.pridavio.monaura.feature.transaction

import kotlin.math.log10

internal object EntryMoneyTokens {
    const val largestLimit = 10
    const val impulseMillis = 800L

    const val iconWidth = 50f
    const val iconHeight = 34f
    const val coinSize = 34f

    const val detailSize = 16f
    const val detailTop = 4f
    const val detailGap = 4f
    const val detailCountGap = 2f
    const val coinGap = 2f
    const val coinRowGap = 4f

    /**
     * Grows by 5% per power of ten, so value 100 gives 50 * 3.5 * 1.1 = 192.5.
     */
    fun noteWidth(value: Double, baseWidth: Float = iconWidth): Float =
        baseWidth * 3.5f * (1f + log10(value).toFloat() * 0.05f)

    fun noteHeight(value: Double, baseHeight: Float = iconHeight): Float =
        baseHeight * 2.1f * (1f + log10(value).toFloat() * 0.05f)

    /**
     * Gives the same offset for the same inputs, within plus or minus amplitude for non-negative
     * index and salt; index 1, salt 0 gives 37 / 50 - 1 = -0.26 times amplitude.
     */
    fun stable(index: Int, salt: Int, amplitude: Float): Float =
        ((index * 37 + salt * 19) % 101 / 50f - 1f) * amplitude
}
