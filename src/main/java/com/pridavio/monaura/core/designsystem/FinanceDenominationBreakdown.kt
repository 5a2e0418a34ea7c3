/*
 * Draws a card that breaks a set of cash denominations into banknotes and coins. Items of kind
 * NOTE become a row of columns, each with up to three stacked upright note images over a thumbnail
 * and count. All other items are drawn as coins at spots given by TransactionDetailMoney.layout.
 * The card's measured width goes into that layout, and the result sets the card height, the note
 * row offset, the column width and each coin's position. denominationAmount turns a denomination
 * into a localized currency label for screen readers.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationKind
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.DenominationBreakdownItem
import com.pridavio.monaura.core.domain.TransactionDetailMoney
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Currency
import kotlin.comparisons.minOf

@Composable
fun FinanceDenominationBreakdown(
    breakdown: List<DenominationBreakdownItem>,
    repository: CustomCurrencyRepository,
    modifier: Modifier = Modifier
) {
    // Each item lands in exactly one of the two lists, in its original order; the layout gets the
    // full coin list but only the number of notes.
    val notes = breakdown.filter { it.denomination.kind == CurrencyDenominationKind.NOTE }
    val others = breakdown.filter { it.denomination.kind != CurrencyDenominationKind.NOTE }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(27.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val layout = TransactionDetailMoney.layout(maxWidth.value, notes.size, others)
            // The height is fixed from the layout because offset modifiers move content without
            // changing the measured size, so the offset notes and coins would not size this box
            // themselves.
            Box(Modifier.fillMaxWidth().height(layout.height.dp), contentAlignment = Alignment.TopStart) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.offset(layout.noteLeft.dp, 8.5.dp)
                ) {
                    notes.forEach { item ->
                        val label = denominationAmount(item.denomination)
                        Column(
                            verticalArrangement = Arrangement.spacedBy(13.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.width(layout.itemWidth.dp).clearAndSetSemantics { contentDescription = "$label, ×${item.count}" }) {
                            Box(Modifier.fillMaxWidth().height(116.dp), contentAlignment = Alignment.BottomCenter) {
                                // Up to three rotated notes, spread evenly around the centre.
                                val stackCount = item.count.min(BigInteger.valueOf(3)).toInt()
                                val spread = TransactionDetailMoney.noteSpread(layout.itemWidth)
                                val noteArtworkWidth = TransactionDetailMoney.noteArtworkWidth(layout.itemWidth)
                                // Images are centred on the middle index: with three they shift by
                                // -spread, 0 and +spread, and with two by -0.5 and +0.5 spread.
                                // Each image is laid out 2w wide and w tall, then rotated -90°
                                // about its centre, so it shows w wide and 2w tall. The -w/2
                                // vertical shift puts its visible bottom on the box's bottom edge.
                                repeat(stackCount) { index ->
                                    CurrencyArtwork(
                                        item.denomination,
                                        repository.imagePath(item.denomination),
                                        Modifier
                                            .requiredSize((noteArtworkWidth * 2).dp, noteArtworkWidth.dp)
                                            .offset(((index - (stackCount - 1) / 2f) * spread).dp, (-noteArtworkWidth / 2f).dp)
                                            .rotate(-90f)
                                    )
                                }
                            }
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.heightIn(min = 22.dp)) {
                                // The thumbnail is 27dp wide or 40% of the column, whichever is
                                // smaller, with a height of 0.52 times that width. For a 50dp
                                // column it is 20dp by 10.4dp.
                                val thumbnailWidth = minOf(27.dp, layout.itemWidth.dp * 0.4f).value
                                CurrencyArtwork(item.denomination, repository.imagePath(item.denomination), Modifier.size(thumbnailWidth.dp, (thumbnailWidth * 0.52f).dp))
                                Text("×${item.count}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.76f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, lineHeight = 16.sp)
                            }
                        }
                    }
                }
                // Coins take absolute offsets and sizes from the layout, and their description
                // holds only the amount, with no count.
                layout.coins.forEach { coin ->
                    val label = denominationAmount(coin.denomination)
                    CurrencyArtwork(
                        coin.denomination,
                        repository.imagePath(coin.denomination),
                        Modifier.offset(coin.left.dp, coin.top.dp).size(coin.size.dp).clearAndSetSemantics { contentDescription = label })
                }
            }
        }
    }
}

/**
 * The currency symbol and grouping follow the device's default locale. Currency.getInstance throws
 * IllegalArgumentException if the currency name is not an ISO 4217 code.
 */
private fun denominationAmount(denomination: CurrencyDenomination): String = NumberFormat.getCurrencyInstance()
    .also {
        it.currency = Currency.getInstance(denomination.currency.name)
        // Amounts below one always show two decimals, so 0.5 prints as 0.50. Larger amounts show
        // up to two, so 5 prints with no decimals.
        it.minimumFractionDigits = if (denomination.value.toDouble() < 1.0) 2 else 0
        it.maximumFractionDigits = 2
    }
    .format(BigDecimal(denomination.value))
