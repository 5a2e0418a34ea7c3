/*
 * Builds the account appearance controls: a fixed catalog of symbols grouped by theme, a two-tab
 * switch, a color picker and a grid picker of symbols. accountSymbolGroups is the one source for
 * both the picker grid and accountSymbol, which maps a stored id back to its catalog entry. No
 * selection state is held here. Each composable receives the current selection and reports taps
 * through its callback, so the caller must pass the new value back before the highlight moves.
 */
package com.pridavio.monaura.feature.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.AccountSystemIcon
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.EntityColorPicker
import com.pridavio.monaura.core.designsystem.MonauraSurfaceColors
import com.pridavio.monaura.core.designsystem.normalizedEntityColor

/**
 * Delegates to the shared entity rule so accounts normalize colors the same way as other entities,
 * passing its nullable result through unchanged.
 */
internal fun normalizedAccountColor(value: String): String? = normalizedEntityColor(value)

/**
 * Group order and symbol order here become the display order in AccountSymbolPicker. Ids are the
 * values matched by accountSymbol and drawn by AccountSystemIcon. Variants share one label
 * resource and differ only by the filled and circle flags, which the picker appends to the spoken
 * description, so "creditcard.circle.fill" reads as credit card, circle, filled. A duplicated id
 * would only ever resolve to its first occurrence.
 */
internal val accountSymbolGroups = listOf(
    AccountSymbolGroup(
        R.string.symbol_cards,
        listOf(
            AccountSymbol("creditcard", R.string.symbol_credit_card),
            AccountSymbol("creditcard.fill", R.string.symbol_credit_card, filled = true),
            AccountSymbol("creditcard.circle", R.string.symbol_credit_card, circle = true),
            AccountSymbol("creditcard.circle.fill", R.string.symbol_credit_card, filled = true, circle = true),
        ),
    ),
    AccountSymbolGroup(
        R.string.symbol_money,
        listOf(
            AccountSymbol("dollarsign.circle", R.string.symbol_dollar, circle = true),
            AccountSymbol("dollarsign.circle.fill", R.string.symbol_dollar, filled = true, circle = true),
            AccountSymbol("yensign.circle", R.string.symbol_yen, circle = true),
            AccountSymbol("yensign.circle.fill", R.string.symbol_yen, filled = true, circle = true),
            AccountSymbol("eurosign.circle", R.string.symbol_euro, circle = true),
            AccountSymbol("sterlingsign.circle", R.string.symbol_pound, circle = true),
            AccountSymbol("bitcoinsign.circle", R.string.symbol_bitcoin, circle = true),
        ),
    ),
    AccountSymbolGroup(
        R.string.symbol_wallets,
        listOf(
            AccountSymbol("wallet.pass", R.string.symbol_wallet),
            AccountSymbol("wallet.pass.fill", R.string.symbol_wallet, filled = true),
            AccountSymbol("bag", R.string.symbol_bag),
            AccountSymbol("bag.fill", R.string.symbol_bag, filled = true),
            AccountSymbol("cart", R.string.symbol_cart),
            AccountSymbol("cart.fill", R.string.symbol_cart, filled = true),
        ),
    ),
    AccountSymbolGroup(
        R.string.symbol_buildings,
        listOf(
            AccountSymbol("building.columns", R.string.symbol_bank),
            AccountSymbol("building.columns.fill", R.string.symbol_bank, filled = true),
            AccountSymbol("building.2", R.string.symbol_building),
            AccountSymbol("building.2.fill", R.string.symbol_building, filled = true),
            AccountSymbol("house", R.string.symbol_home),
            AccountSymbol("house.fill", R.string.symbol_home, filled = true),
        ),
    ),
    AccountSymbolGroup(
        R.string.symbol_other,
        listOf(
            AccountSymbol("car", R.string.symbol_car),
            AccountSymbol("car.fill", R.string.symbol_car, filled = true),
            AccountSymbol("giftcard", R.string.symbol_gift),
            AccountSymbol("giftcard.fill", R.string.symbol_gift, filled = true),
            AccountSymbol("chart.line.uptrend.xyaxis", R.string.symbol_trend),
            AccountSymbol("chart.pie", R.string.symbol_chart),
            AccountSymbol("chart.pie.fill", R.string.symbol_chart, filled = true),
            AccountSymbol("lock", R.string.symbol_lock),
            AccountSymbol("lock.fill", R.string.symbol_lock, filled = true),
        ),
    ),
)

/**
 * A tab's index is its position in labels, and that index is what onSelected receives. A
 * selectedTab outside those indices leaves no tab highlighted.
 */
@Composable
internal fun AccountIconTabs(selectedTab: Int, onSelected: (Int) -> Unit) {
    // This order fixes the indices: the symbols tab is 0 and the custom tab is 1.
    val labels = listOf(R.string.icon_symbols, R.string.icon_custom)
    // At large font scales the tabs are stacked vertically instead of side by side.
    val stacked = LocalDensity.current.fontScale >= 1.5f
    // When stacked, each tab takes the full width so long labels at large text sizes still fit on
    // their lines.
    if (stacked) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            labels.indices.forEach { index ->
                AccountIconTab(selectedTab, onSelected, labels, index, Modifier.fillMaxWidth())
            }
        }
    } else {
        // weight(1f) gives both tabs equal width. Top alignment keeps them lined up when one label
        // wraps onto more lines than the other.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.indices.forEach { index -> AccountIconTab(selectedTab, onSelected, labels, index, Modifier.weight(1f)) }
        }
    }
}

/**
 * Takes the whole labels list plus an index rather than a single label, so the click can report
 * the index and the selected check can compare it.
 */
@Composable
private fun AccountIconTab(
    selectedTab: Int,
    onSelected: (Int) -> Unit,
    labels: List<Int>,
    index: Int,
    modifier: Modifier,
) {
    val selected = selectedTab == index
    val shape = RoundedCornerShape(12.dp)
    // The minimum height of 44dp keeps the tap target usable. The semantics block exposes the Tab
    // role and selected state to accessibility services, because on screen the selection shows
    // only as a 14% primary tint.
    ContentSurface(
        onClick = { onSelected(index) },
        modifier = modifier
            .heightIn(min = 44.dp)
            .semantics { this.selected = selected; role = Role.Tab },
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else MonauraSurfaceColors.elevated,
    ) {
        Box(Modifier.padding(12.dp), contentAlignment = Alignment.Center) { Text(stringResource(labels[index])) }
    }
}

/**
 * Thin wrapper, so account screens share the entity color picker's behavior without depending on
 * it directly.
 */
@Composable
internal fun AccountColorPicker(selected: String, onSelected: (String) -> Unit) {
    EntityColorPicker(selected = selected, onSelected = onSelected)
}

/**
 * Lazily searches every group in order and stops at the first id match. A null or unknown id
 * returns null because no catalog id is null.
 */
internal fun accountSymbol(id: String?): AccountSymbol? =
    accountSymbolGroups.asSequence().flatMap { it.symbols.asSequence() }.firstOrNull { it.id == id }

/**
 * The glyph is drawn by id alone; the filled and circle flags affect only the spoken description,
 * not the drawing.
 */
@Composable
internal fun AccountSymbolGlyph(symbol: AccountSymbol, tint: Color, modifier: Modifier = Modifier) {
    AccountSystemIcon(symbol.id, tint, modifier)
}

/**
 * Renders each group as a title followed by a grid. Selection is one id across all groups, so at
 * most one tile is marked. A null selected value marks none.
 */
@Composable
internal fun AccountSymbolPicker(selected: String?, onSelected: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        accountSymbolGroups.forEach { group ->
            val groupLabel = stringResource(group.title)
            Text(groupLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            BoxWithConstraints {
                val spacing = 10.dp
                // Example for the tile count below: at a maxWidth of 360dp, (360+10)/(44+10) =
                // 370/54 ≈ 6.85, which rounds down to 6. At 200dp, 210/54 ≈ 3.9 gives 3. The
                // spacing is added to the width because n tiles need only n−1 gaps.
                val minimumTapTarget = 44.dp
                // As many tiles per row as fit in the available width, between 1 and 6.
                val count = ((maxWidth + spacing) / (minimumTapTarget + spacing)).toInt().coerceIn(1, 6)
                Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
                    // Splits the group into rows of count tiles. With count 6, the seven money
                    // symbols become a row of 6 and a row of 1.
                    group.symbols.chunked(count).forEach { rowSymbols ->
                        Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                            rowSymbols.forEach { symbol ->
                                val isSelected = selected == symbol.id
                                // Builds the spoken description from the base label plus circle
                                // and filled markers, joined with commas, since variants share a
                                // glyph label.
                                val labels = buildList {
                                    add(stringResource(symbol.label))
                                    if (symbol.circle) add(stringResource(R.string.symbol_circle))
                                    if (symbol.filled) add(stringResource(R.string.symbol_filled))
                                }.joinToString(", ")
                                val shape = RoundedCornerShape(12.dp)
                                // Every tile takes an equal weighted share of the row at a fixed
                                // 44dp height. The RadioButton role and selected flag tell
                                // accessibility services that the tiles form a single-choice set.
                                ContentSurface(
                                    onClick = { onSelected(symbol.id) },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(44.dp)
                                        .semantics { contentDescription = labels; this.selected = isSelected; role = Role.RadioButton },
                                    shape = shape,
                                    color = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                                    else MonauraSurfaceColors.elevated,
                                    border = BorderStroke(0.8.dp, if (isSelected) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
                                ) {
                                    // The glyph is centered at 22dp and tinted primary when
                                    // selected, in line with the tile's border and background.
                                    Box(contentAlignment = Alignment.Center) {
                                        AccountSymbolGlyph(
                                            symbol,
                                            tint = if (isSelected) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.onSurface,
                                            modifier = Modifier.size(22.dp),
                                        )
                                    }
                                }
                            }
                            // Pads a short last row with weighted spacers so its tiles keep the
                            // same width as the full rows above. For example, the money group's
                            // second row gets 1 tile plus 5 spacers when count is 6.
                            repeat(count - rowSymbols.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}
