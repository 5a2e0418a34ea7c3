/*
 * Splits an amount into banknote and coin counts and positions those pieces on a detail card.
 * breakdown turns an amount into per-denomination counts. layout takes the note count and the coin
 * items and expands the coins into one entry per piece. It first tries packBesideNotes, which
 * calls packCoins repeatedly to fit coin columns to the right of the note row. If that would leave
 * some note below its minimum width, packCoins spreads the coins across the full card width below
 * the notes, and layout shifts every packed position from packing coordinates into card
 * coordinates.
 */
package com.pridavio.monaura.core.domain

import com.pridavio.monaura.core.model.CurrencyCode

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min

/**
 * Pure layout model for detail note artwork and coin pieces.
 */
object TransactionDetailMoney {

    /**
     * NOTE_ROW_TOP plus NOTE_ART_HEIGHT (124.5) is the bottom of the note artwork, which
     * packBesideNotes uses to set where coins beside the notes start.
     */
    const val NOTE_ART_HEIGHT = 116f
    const val NOTE_ROW_TOP = 8.5f
    const val NOTE_COUNT_HEIGHT = 22f
    const val NOTE_COUNT_SPACING = 13f
    const val NOTE_SPACING = 8f

    /**
     * Each note is between NOTE_ITEM_MIN and NOTE_ITEM_MAX wide, and NOTE_CARD_HEIGHT is the card
     * height whenever any note is shown.
     */
    private const val NOTE_ITEM_MAX = 62f
    private const val NOTE_CARD_HEIGHT = 196f
    private const val NOTE_ITEM_MIN = 16f
    private const val INSET = 16f
    private const val COIN_INSET = 18f

    /**
     * Coins placed relative to the packing origin, plus the extent they cover; height already
     * includes a bottom COIN_INSET.
     */
    private data class PackedCoins(
        val width: Float,
        val height: Float,
        val coins: List<Coin>
    )

    /**
     * Bottom limit for coins packed beside the notes, and the top of coins placed below them.
     */
    private const val NOTE_COUNT_BOTTOM = 155.5f
    private const val COIN_COLUMN_HEIGHT = 160f
    private const val COIN_SPACE_BESIDE_NOTES = 4.5f
    private const val COIN_GROUP_GAP = 12f
    /**
     * Horizontal gap of 5 between coin columns, also the vertical spacing when coins fill the full
     * width.
     */
    private const val COIN_COLUMN_SPACE = 4f * 1.25f

    fun breakdown(amount: BigDecimal, currency: CurrencyCode): List<DenominationBreakdownItem> {
        // Greedy split: the remainder carries over from the largest denomination to the next.
        var remaining = amount.abs().setScale(currency.minorUnitScale, RoundingMode.HALF_UP)
        return CurrencyDenominationCatalog.forCurrency(currency)
            .distinctBy { it.value }
            .mapNotNull { denomination ->
                val value = BigDecimal(denomination.value)
                // divideToIntegralValue leaves no fractional part, so the exact conversion
                // succeeds; a zero count drops the denomination and leaves the remainder
                // untouched.
                val count = remaining.divideToIntegralValue(value).toBigIntegerExact()
                if (count.signum() == 0) {
                    null
                } else {
                    remaining = remaining.remainder(value)
                    DenominationBreakdownItem(denomination, count)
                }
            }
    }

    /**
     * 8% of the item width, clamped: 62 gives 4.96 and 16 gives 1.5.
     */
    fun noteSpread(itemWidth: Float): Float =
        (itemWidth * 0.08f).coerceIn(1.5f, 5f)

    /**
     * Item width minus the spread on both sides, clamped: 62 gives 52.08, and 16 gives 13, raised
     * to 16.
     */
    fun noteArtworkWidth(itemWidth: Float): Float =
        (itemWidth - noteSpread(itemWidth) * 2f).coerceIn(16f, 54f)

    fun layout(
        cardWidth: Float,
        noteCount: Int,
        coins: List<DenominationBreakdownItem>
    ): Layout {
        val availableWidth = (cardWidth - INSET * 2f).coerceAtLeast(0f)
        // One entry per physical coin, so packing places every piece separately.
        val coinPieces = coins.flatMap { coin ->
            List(coin.count.toInt()) { coin.denomination }
        }
        // Every coin column is as wide as the largest coin; this is 0 when there are no coins.
        val largestCoin = coinPieces.maxOfOrNull { DetailCoinDiameter.millimeters(it) } ?: 0f
        val gap = NOTE_SPACING * (noteCount - 1).coerceAtLeast(0)
        val maxNotesWidth = noteCount * NOTE_ITEM_MAX + gap
        // The 12 gap is reserved only when there are both notes and coins; with no notes, coins
        // are packed across the full width from the top.
        val neededCoinWidth = if (noteCount > 0 && coinPieces.isNotEmpty()) COIN_GROUP_GAP else 0f

        val beside = if (neededCoinWidth > 0f) {
            packBesideNotes(
                pieces = coinPieces,
                columnWidth = largestCoin,
                availableWidth = availableWidth - neededCoinWidth,
                noteCount = noteCount,
                gap = gap
            )
        } else {
            null
        }
        // Both kinds exist but the coins would not fit beside the notes, so they get their own row
        // below.
        val coinsBelow = neededCoinWidth > 0f && beside == null
        val notesWidth = min(
            maxNotesWidth,
            availableWidth - if (beside != null) beside.width + neededCoinWidth else 0f
        )
        val noteItemWidth = if (noteCount == 0) {
            0f
        } else {
            ((notesWidth - gap) / noteCount).coerceIn(NOTE_ITEM_MIN, NOTE_ITEM_MAX)
        }
        // Full-width fallback with at least one column: available 328 and a largest coin of 25
        // give (328+5)/(25+5) = 11 columns.
        val packed = beside ?: packCoins(
            pieces = coinPieces,
            columnWidth = largestCoin,
            topInset = COIN_INSET,
            bottomLimit = NOTE_CARD_HEIGHT - COIN_INSET,
            maxColumns = ((availableWidth + COIN_COLUMN_SPACE) /
                (largestCoin + COIN_COLUMN_SPACE)).toInt().coerceAtLeast(1),
            verticalSpacing = COIN_COLUMN_SPACE
        )

        val groupWidth = notesWidth + neededCoinWidth + packed.width
        // With coins below, the notes and the coins are each centred on their own; otherwise they
        // are centred as one group with the coins on the right.
        val noteLeft = (cardWidth - if (coinsBelow) notesWidth else groupWidth) / 2f
        val coinLeft = if (coinsBelow) {
            (cardWidth - packed.width) / 2f
        } else {
            noteLeft + notesWidth + neededCoinWidth
        }
        val coinTop = if (coinsBelow) NOTE_COUNT_BOTTOM else 0f
        // Covers the note card when notes exist and the lowest coin plus its bottom inset.
        val height = maxOf(
            if (noteCount > 0) NOTE_CARD_HEIGHT else 0f,
            coinTop + packed.height
        )

        return Layout(
            noteLeft = noteLeft,
            itemWidth = noteItemWidth,
            coins = packed.coins.map {
                it.copy(left = it.left + coinLeft, top = it.top + coinTop)
            },
            height = height
        )
    }

    /**
     * The same clamped per-note width that layout computes for its final note row.
     */
    private fun fittedNoteWidth(width: Float, count: Int, gap: Float): Float =
        ((width - gap) / count).coerceIn(NOTE_ITEM_MIN, NOTE_ITEM_MAX)

    private fun packBesideNotes(
        pieces: List<CurrencyDenomination>,
        columnWidth: Float,
        availableWidth: Float,
        noteCount: Int,
        gap: Float
    ): PackedCoins? {
        var coinWidth = columnWidth
        while (true) {
            val notesWidth = availableWidth - coinWidth
            // Gives up when the notes could not all keep NOTE_ITEM_MIN; the negated comparison
            // also gives up when a value is NaN.
            if (!(notesWidth >= noteCount * NOTE_ITEM_MIN + gap)) return null
            val noteItemWidth = fittedNoteWidth(notesWidth, noteCount, gap)
            // Smaller artwork lets coins start lower: item width 62 gives 124.5 − 2×52.08 = 20.34,
            // and 16 gives 92.5. A wider coin area narrows the notes and pushes the coins down,
            // which can need more columns, so the loop repeats.
            val coinTop = NOTE_ROW_TOP + NOTE_ART_HEIGHT - noteArtworkWidth(noteItemWidth) * 2f
            // No real column cap here, since only NOTE_COUNT_BOTTOM limits the height.
            val columns = pieces.size
            val packed = packCoins(
                pieces = pieces,
                columnWidth = columnWidth,
                topInset = coinTop,
                bottomLimit = NOTE_COUNT_BOTTOM,
                maxColumns = columns,
                verticalSpacing = COIN_SPACE_BESIDE_NOTES
            )
            // Widen the coin area until the packed columns fit into it.
            if (packed.width <= coinWidth) return packed
            coinWidth = packed.width
        }
    }

    private fun packCoins(
        pieces: List<CurrencyDenomination>,
        columnWidth: Float,
        topInset: Float,
        bottomLimit: Float,
        maxColumns: Int,
        verticalSpacing: Float
    ): PackedCoins {
        if (pieces.isEmpty()) return PackedCoins(0f, 0f, emptyList())
        var column = 0
        var row = topInset
        var height = 0f
        val result = ArrayList<Coin>(pieces.size)
        pieces.forEach { denomination ->
            val size = DetailCoinDiameter.millimeters(denomination)
            // Coins fill a column from the top and move to a new column when the next one would
            // pass bottomLimit; in the last allowed column they keep stacking past it. Example:
            // top 18, limit 178, spacing 5 and 25-wide coins sit at 18, 48, 78, 108 and 138, and
            // the sixth starts a new column.
            if (row + size > bottomLimit && column + 1 < maxColumns) {
                column += 1
                row = topInset
            }
            result += Coin(
                denomination = denomination,
                left = column * (columnWidth + COIN_COLUMN_SPACE) + (columnWidth - size) / 2f,
                top = row,
                size = size
            )
            height = max(height, row + size)
            row += size + verticalSpacing
        }
        return PackedCoins(
            width = column * (columnWidth + COIN_COLUMN_SPACE) + columnWidth,
            height = height + COIN_INSET,
            coins = result
        )
    }

    /**
     * noteLeft and itemWidth place the note row, coins are in card coordinates, and height is the
     * card's total height.
     */
    data class Layout(
        val noteLeft: Float,
        val itemWidth: Float,
        val coins: List<Coin>,
        val height: Float
    )

    data class Coin(
        val denomination: CurrencyDenomination,
        val left: Float,
        val top: Float,
        val size: Float
    )
}
