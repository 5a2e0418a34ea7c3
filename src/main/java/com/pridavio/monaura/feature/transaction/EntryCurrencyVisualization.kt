/*
 * Turns an amount into a greedy breakdown of notes and coins and draws it as a stacked, lightly
 * animated cash pile with a per-denomination count strip beneath. entryMoneyCounts produces the
 * pieces. EntryCurrencyVisualization splits them into one featured note (the catalog's first
 * denomination), background notes and up to two coin rows, sizes itself from that split, and
 * passes every drawn piece to EntryArtwork. One impulse flag is raised for 800 ms when amount,
 * currency or the reduced-motion choice changes, and every artwork starts its own staggered spring
 * from it. entryMoneyHeight repeats the height arithmetic outside composition, and the
 * snapshotBreakdown helpers wrap the count strip at 296 dp and report its height.
 */
package com.pridavio.monaura.feature.transaction

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.CurrencyArtwork
import com.pridavio.monaura.core.designsystem.rememberMonauraReducedMotion
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.delay

// 按当前币种累进法计算可展示的纸币与硬币数量。
fun entryMoneyCounts(amount: BigDecimal, currency: CurrencyCode): List<EntryMoneyCount> {
    // Negative amounts become zero. JPY, KRW and VND keep no fraction digits and other currencies
    // keep two, rounding half up, so 12.345 in a two-digit currency becomes 12.35 before
    // splitting.
    var remaining = amount.max(BigDecimal.ZERO).setScale(
        if (currency in listOf(CurrencyCode.JPY, CurrencyCode.KRW, CurrencyCode.VND)) 0 else 2,
        RoundingMode.HALF_UP
    )
    // Splits greedily in catalog order: each denomination takes as many whole units as fit and
    // passes the remainder on. With denominations listed as 20, 10, 5, 1, 0.5, an amount of 37.50
    // gives 20×1, 10×1, 5×1, 1×2 and 0.5×1. Duplicate values are kept once, and the first
    // occurrence wins.
    return CurrencyDenominationCatalog.forCurrency(currency)
        .distinctBy { it.value }
        .mapNotNull { denomination ->
            val amountUnit = BigDecimal(denomination.value)
            // divideToIntegralValue truncates, so the count never exceeds what remaining covers,
            // and the rest carries to the next denomination.
            val count = remaining.divideToIntegralValue(amountUnit).toBigInteger()
            remaining = remaining.remainder(amountUnit)
            // Denominations with a zero count are dropped, so an amount of zero yields an empty
            // list.
            count.takeIf { it.signum() > 0 }?.let { EntryMoneyCount(denomination, it) }
        }
}

/**
 * Gives, without composition, the height in dp that EntryCurrencyVisualization takes when
 * wrapsBreakdown is false: featured note, then background, then a 4 dp gap, then detailHeight. Its
 * arithmetic must stay in step with the placement block there. At default sizes, JPY main and
 * small coins with no background notes give a background of 34 + 34 + 4 = 72.
 */
fun entryMoneyHeight(
    pieces: List<EntryMoneyCount>,
    currency: CurrencyCode,
    iconWidth: Float = 50f,
    iconHeight: Float = 34f,
    detailHeight: Float = 16f
) = run {
    // first() throws when the catalog has no denominations for the currency, so the catalog must
    // be non-empty; the composable below relies on the same thing.
    val mainValue = CurrencyDenominationCatalog.forCurrency(currency).first().value
    // A piece is featured only if its value equals the catalog's first denomination. When the
    // amount is too small for that denomination, nothing is featured and every piece goes to the
    // background.
    val featured = pieces.firstOrNull { it.denomination.value == mainValue }
    val background = pieces.filter { it !== featured }
    val noteHeight = background.filterNot { it.isCoin }.maxOfOrNull {
        EntryMoneyTokens.noteHeight(it.value, iconHeight) * 1.2f
    } ?: 0f
    val coins = background.filter { it.isCoin }
    // For JPY, coins below 10 go to a second row; every other currency puts all coins in one row.
    val mainCoins = coins.any { currency != CurrencyCode.JPY || it.value >= 10.0 }
    val smallCoins = coins.any { currency == CurrencyCode.JPY && it.value < 10.0 }
    // Each non-empty coin row is one coin diameter, iconWidth × 0.68 (34 at the default 50). When
    // both rows exist, 4 is added between them, matching spacedBy(4.dp) in the coin Column.
    val coinHeight = (if (mainCoins) iconWidth * .68f else 0f) + (if (smallCoins) iconWidth * .68f else 0f) +
        if (mainCoins && smallCoins) 4f else 0f
    // Notes and coins overlap in one bottom-aligned box, so the background takes the taller of the
    // two, not their sum.
    val backgroundHeight = maxOf(noteHeight, coinHeight)
    (featured?.let { EntryMoneyTokens.noteHeight(it.value, iconHeight) * 1.3f } ?: 0f) +
        backgroundHeight + 4f + detailHeight
}

/**
 * Holds the split of pieces for one composition of EntryCurrencyVisualization, with the heights in
 * dp derived from that split.
 */
private data class EntryVisualizationPlacement(
    val featured: EntryMoneyCount?,
    val background: List<EntryMoneyCount>,
    val notes: List<EntryMoneyCount>,
    val coins: List<EntryMoneyCount>,
    val mainCoins: List<EntryMoneyCount>,
    val smallCoins: List<EntryMoneyCount>,
    val featuredHeight: Float,
    val backgroundHeight: Float,
    val contentHeight: Float,
    val detailHeight: Float
)

/**
 * displayLimit caps how many copies are drawn for each background note or coin denomination.
 * Setting animates to false forces the reduced-motion path. wrapsBreakdown swaps the single
 * overflowing count row for rows wrapped at 296 dp.
 */
@Composable
fun EntryCurrencyVisualization(
    amount: BigDecimal,
    currency: CurrencyCode,
    repository: CustomCurrencyRepository,
    iconWidth: Float = 50f,
    iconHeight: Float = 34f,
    displayLimit: Int = 100,
    animates: Boolean = true,
    wrapsBreakdown: Boolean = false
) {
    val coinSize = iconWidth * .68f
    /**
     * pieces is recomputed only when amount or currency changes; placement below is rebuilt from
     * it on every recomposition.
     */
    val pieces = remember(amount, currency) { entryMoneyCounts(amount, currency) }
    val mainValue = remember(currency) { CurrencyDenominationCatalog.forCurrency(currency).first().value }
    val placement = run {
        val featured = pieces.firstOrNull { it.denomination.value == mainValue }
        // Identity comparison removes exactly the featured instance. With no featured piece, every
        // piece lands in the background.
        val background = pieces.filterNot { it === featured }
        // 纸币与硬币分开统计；硬币单独排在背景区底部。
        val notes = background.filterNot { it.isCoin }
        val coins = background.filter { it.isCoin }
        val main = coins.filter { currency != CurrencyCode.JPY || it.value >= 10.0 }
        val small = coins.filter { currency == CurrencyCode.JPY && it.value < 10.0 }
        val mainRows = if (main.isNotEmpty()) coinSize else 0f
        val smallRows = if (small.isNotEmpty()) coinSize else 0f
        val separator = if (main.isNotEmpty() && small.isNotEmpty()) 4f else 0f
        // The featured note is drawn at 1.3 times its token height and background notes at 1.2,
        // the same factors entryMoneyHeight uses.
        val featuredHeight = featured?.let { EntryMoneyTokens.noteHeight(it.value, iconHeight) * 1.3f } ?: 0f
        val backgroundHeight = maxOf(
            notes.maxOfOrNull { EntryMoneyTokens.noteHeight(it.value, iconHeight) * 1.2f } ?: 0f,
            mainRows + smallRows + separator
        )
        EntryVisualizationPlacement(
            featured, background, notes, coins, main, small, featuredHeight, backgroundHeight,
            featuredHeight + backgroundHeight + 4f, 16f
        )
    }
    /**
     * When wrapping, the detail height follows the measured row count, so the total can differ
     * from entryMoneyHeight.
     */
    val snapshotBounds = if (wrapsBreakdown) {
        snapshotBreakdownHeight(pieces = pieces)
    } else {
        placement.detailHeight
    }
    // 可视化总高度为金额卡 + 4dp + 明细。
    val height = placement.contentHeight + snapshotBounds
    /**
     * With animates set to false, reduced is true whatever the system setting, so every artwork
     * stays at rest.
     */
    val reduced = if (animates) rememberMonauraReducedMotion() else true
    var impulse by remember { mutableStateOf(false) }
    // 普通输入触发一次极短的点钞冲量；同金额/币种内容不重播，减少动画时直接稳定落位。
    LaunchedEffect(amount, currency, reduced) {
        // A zero amount never raises the impulse. Once raised, it drops after 800 ms and every
        // artwork springs back.
        impulse = !reduced && amount.signum() > 0
        if (impulse) {
            delay(800)
            impulse = false
        }
    }

    /**
     * requiredHeight keeps the computed height even if the parent's constraints differ.
     * clearAndSetSemantics with an empty block removes the whole drawing from the accessibility
     * tree.
     */
    Column(
        modifier = Modifier
            .requiredHeight(height.dp)
            .clearAndSetSemantics {},
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        placement.featured?.let { piece ->
            val width = EntryMoneyTokens.noteWidth(piece.value, iconWidth) * 1.3f
            // Copies of the featured note stack in this box with growing offsets and a tilt from
            // EntryMoneyTokens.stable. The copy count comes from visibleCount(largest = true) and
            // is not capped by displayLimit.
            Box(
                modifier = Modifier.size(width.dp, placement.featuredHeight.dp),
                contentAlignment = Alignment.Center
            ) {
                // 纸张小幅抖动只改变绘制位移，不重排金额卡。
                repeat(piece.visibleCount(largest = true)) { index ->
                    EntryArtwork(
                        piece, index, impulse, reduced, repository,
                        Modifier
                            .offset(
                                (3.5f * index + EntryMoneyTokens.stable(index, 5, 2f)).dp,
                                (2.5f * index + EntryMoneyTokens.stable(index, 7, 1.5f)).dp
                            )
                            .graphicsLayer {
                                rotationZ = EntryMoneyTokens.stable(index, 3, 12f)
                            }
                            .size((placement.featuredHeight * 2f).dp, placement.featuredHeight.dp)
                    )
                }
            }
        }

        if (placement.background.isNotEmpty()) {
            // Box draws its children in order, so the coin Column, added last, is painted over the
            // notes; everything aligns to the bottom center.
            Box(
                modifier = Modifier.fillMaxWidth().height(placement.backgroundHeight.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // 背景纸币和硬币分两层绘制。
                placement.notes.forEach { piece ->
                    val baseHeight = EntryMoneyTokens.noteHeight(piece.value, iconHeight)
                    val baseWidth = EntryMoneyTokens.noteWidth(piece.value, iconWidth) * 1.2f
                    Box(
                        Modifier.size(baseWidth.dp, (baseHeight * 1.2f).dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // displayLimit caps how many copies are composed for each note
                        // denomination, which bounds composition work for large counts.
                        repeat(minOf(piece.visibleCount(), displayLimit)) { index ->
                            EntryArtwork(
                                piece, index, impulse, reduced, repository,
                                Modifier
                                    .offset(
                                        (2.8f * index + EntryMoneyTokens.stable(index, 13, 6f)).dp,
                                        (index * 2f + EntryMoneyTokens.stable(index, 17, 4f)).dp
                                    )
                                    .graphicsLayer { rotationZ = EntryMoneyTokens.stable(index, 11, 20f) }
                                    .size((baseHeight * 2f).dp, baseHeight.dp)
                            )
                        }
                    }
                }
                // The 4 dp spacing here is the separator counted in backgroundHeight when both
                // coin rows exist.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (placement.mainCoins.isNotEmpty()) {
                        EntryCoins(
                            placement.mainCoins,
                            impulse,
                            reduced,
                            repository,
                            coinSize,
                            displayLimit
                        )
                    }
                    if (placement.smallCoins.isNotEmpty()) {
                        EntryCoins(
                            placement.smallCoins,
                            impulse,
                            reduced,
                            repository,
                            coinSize,
                            displayLimit
                        )
                    }
                }
            }
        }

        if (wrapsBreakdown) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The same wrapping that sized the detail area builds these rows, so the column
                // fills snapshotBreakdownHeight plus the 4 dp padding counted in contentHeight.
                snapshotBreakdownRows(pieces).forEach { row ->
                    // 明细按 296dp 宽度手动换行。
                    Row(
                        modifier = Modifier.height(snapshotBreakdownRowHeight().dp).wrapContentWidth(unbounded = true),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        row.forEach { piece ->
                            EntryBreakdownItem(
                                piece = piece,
                                index = pieces.indexOf(piece),
                                impulse = impulse,
                                reduced = reduced,
                                repository = repository
                            )
                        }
                    }
                }
            }
        } else {
            // Unbounded width lets the row extend past the parent instead of squeezing its items.
            Row(
                modifier = Modifier.padding(top = 4.dp).wrapContentWidth(unbounded = true),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                pieces.forEachIndexed { index, piece ->
                    EntryBreakdownItem(piece, index, impulse, reduced, repository)
                }
            }
        }
    }
}

@Composable
private fun EntryCoins(
    pieces: List<EntryMoneyCount>,
    impulse: Boolean,
    reduced: Boolean,
    repository: CustomCurrencyRepository,
    coinSize: Float,
    displayLimit: Int
) {
    // Each call puts one coin row on a single line, with every copy a coinSize square 2 dp apart.
    // Unbounded width lets a long row overflow the box edges.
    Row(
        modifier = Modifier.wrapContentWidth(unbounded = true),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        pieces.forEach { piece ->
            repeat(minOf(piece.visibleCount(), displayLimit)) { index ->
                EntryArtwork(
                    piece, index, impulse, reduced, repository,
                    Modifier.size(coinSize.dp)
                )
            }
        }
    }
}

@Composable
// 每张资产使用错峰 spring 和确定性位移/缩放。
private fun EntryArtwork(
    piece: EntryMoneyCount,
    index: Int,
    impulse: Boolean,
    reduced: Boolean,
    repository: CustomCurrencyRepository,
    modifier: Modifier
) {
    // started follows impulse only after this artwork's own delay, which produces the staggered
    // wave.
    var started by remember { mutableStateOf(false) }
    LaunchedEffect(impulse, index, reduced) {
        // The delay is 80 ms per index plus 40 ms × (index mod 5), so index 6 waits 480 + 40 = 520
        // ms. The effect reruns when impulse drops, so the return is staggered too. Because
        // impulse drops about 800 ms after rising, roughly only indices 0 to 8 reach started =
        // true first: index 8 waits 760 ms, index 9 waits 880.
        if (!reduced) delay(80L * index + 40L * (index % 5))
        started = impulse && !reduced
    }
    val progress by animateFloatAsState(
        targetValue = if (started) 1f else 0f,
        animationSpec = if (reduced) {
            // snap jumps straight to the target, so with reduced motion progress stays at 0.
            snap()
        } else {
            spring(dampingRatio = 0.7f, stiffness = 110f)
        },
        label = "entryCurrencyImpulse"
    )
    // Every transform scales with progress, so at rest (0) the artwork draws untransformed. For
    // index 3 at full progress: scale 1.095, rotation 27 − 25 = 2 degrees, and a shift of −0.3 dp
    // horizontally and −0.6 dp vertically. The shifts are multiplied by density to get pixels.
    val transformed = modifier.graphicsLayer {
        val scale = 0.05f + 0.015f * (index % 10)
        scaleX = 1 + scale * progress
        scaleY = scaleX
        rotationZ = ((index * 9) % 50 - 25) * progress
        translationX = ((index * 3) % 20 - 10) * .3f * progress * density
        translationY = ((index * 2) % 16 - 8) * .3f * progress * density
    }
    // 有快照位图时优先使用，否则按面额绘制图稿。
    val snapshot = LocalCashSnapshotArtwork.current?.get(piece.denomination.id)
    if (snapshot != null) {
        Image(
            bitmap = snapshot.asImageBitmap(),
            contentDescription = null,
            modifier = transformed,
            contentScale = ContentScale.Fit
        )
    } else {
        CurrencyArtwork(piece.denomination, repository.imagePath(piece.denomination), transformed)
    }
}

/**
 * Draws one count-strip entry: a 16 dp artwork, a 2 dp gap and the "×count" label. Its fixed 18 dp
 * matches the 2 + 12 + 4 that snapshotBreakdownRows adds, so the two must change together.
 */
@Composable
private fun EntryBreakdownItem(
    piece: EntryMoneyCount,
    index: Int,
    impulse: Boolean,
    reduced: Boolean,
    repository: CustomCurrencyRepository
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EntryArtwork(
            piece, index, impulse, reduced, repository,
            Modifier.size(16.dp)
        )
        Text(
            "×${piece.count}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 12.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
fun snapshotBreakdownHeight(pieces: List<EntryMoneyCount>): Float {
    // The row count comes from the same wrapping the strip itself uses.
    val size = snapshotBreakdownRows(pieces).size
    // Rows are at least 16 dp with 4 dp between them: at font scale 1, 3 rows give 3*16 + 2*4 = 56.
    // With no pieces this yields -4.
    return size * snapshotBreakdownRowHeight() + (size - 1) * 4f
}

@Composable
private fun snapshotBreakdownRowHeight(): Float =
    with(LocalDensity.current) { maxOf(16f, 12.sp.toDp().value) }

@Composable
private fun snapshotBreakdownRows(pieces: List<EntryMoneyCount>): List<List<EntryMoneyCount>> {
    // 手动换行的估算与明细 Row 使用同一套文字尺寸。
    val measurer = rememberTextMeasurer()
    // The current fontScale is used, so this wrap estimate follows the system font size.
    val measureDensity = LocalDensity.current
    val lines = mutableListOf<MutableList<EntryMoneyCount>>()
    var lineWidth = 0f
    pieces.forEach { piece ->
        val text = "×${piece.count}"
        val textWidth = measurer.measure(
            text = text,
            style = TextStyle(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp
            ),
            softWrap = false,
            maxLines = 1,
            density = measureDensity
        ).size.width.toFloat() / measureDensity.density
        // Item width in dp is 18 for icon and gap plus the measured label, converted from pixels
        // by dividing by density.
        val itemWidth = 2f + 12f + 4f + textWidth
        val nextWidth = if (lineWidth > 0f) 4f else 0f
        // Wraps greedily at 296 dp with 4 dp between items. Items 32 dp wide fit 8 per row (32 + 7
        // × 36 = 284); a ninth would reach 320. An item wider than 296 still gets a row of its
        // own.
        if (lines.isEmpty() || lineWidth + nextWidth + itemWidth > 296f) {
            lines.add(mutableListOf())
            lineWidth = 0f
        }
        lines.last() += piece
        // The gap is recomputed after a possible reset, so the first item on a new row adds none.
        lineWidth += (if (lineWidth > 0f) 4f else 0f) + itemWidth
    }
    return lines
}
