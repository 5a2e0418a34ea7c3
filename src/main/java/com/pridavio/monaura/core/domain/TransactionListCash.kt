/*
 * Turns an amount into a capped list of denomination pieces to draw, plus a count of the pieces it
 * leaves out. plan starts from the exact breakdown from TransactionDetailMoney and keeps at most
 * LIMIT pieces. angles has LIMIT entries, one tilt per piece.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.BigInteger

object TransactionListCash {
    const val LIMIT = 8
    const val WIDTH = 120f
    const val HEIGHT = 50f
    const val NOTE_WIDTH = 56f
    const val NOTE_HEIGHT = 29f
    const val COIN_SIZE = 20f
    const val COIN_STEP = 12.2f
    val angles = listOf(-4f, 2f, -2f, 4f, -3f, 1f, -1f, 3f)

    fun plan(amount: BigDecimal, currency: CurrencyCode): Plan {
        val exact = TransactionDetailMoney.breakdown(amount, currency)
        val counts = IntArray(exact.size)
        var shown = 0
        // Hand out up to LIMIT pieces round-robin across denominations
        repeat(LIMIT) {
            // Example: a breakdown of 3, 1 and 20 pieces reaches counts [3,1,4] after four passes
            // and stops at 8 shown. That leaves 24−8=16 hidden.
            exact.forEachIndexed { index, item ->
                if (shown < LIMIT && item.count > BigInteger.valueOf(counts[index].toLong())) {
                    shown++
                    counts[index]++
                }
            }
        }
        // Pieces stay grouped by denomination in breakdown order, not in the order they were
        // handed out.
        val pieces = buildList {
            exact.forEachIndexed { index, item -> repeat(counts[index]) { add(item.denomination) } }
        }
        val total = exact.fold(BigInteger.ZERO) { sum, item -> sum + item.count }
        val hidden = total - BigInteger.valueOf(shown.toLong())
        return Plan(pieces, if (hidden > BigInteger.ZERO) hidden.toString() else "")
    }

    data class Plan(val pieces: List<CurrencyDenomination>, val hidden: String)
}
