/*
 * Renders one row of a currency picker grid. CurrencyPickerItemContent serves as the grid's
 * per-index item function: it looks up the currency at that index and hands it to
 * CurrencyPickerItem. That composable decides whether the row is selected, resolves the
 * java.util.Currency for the code, and draws a ContentSurface. The surface's tap and its
 * accessibility node share one rule through CurrencyPickerClickAction. CurrencyPickerRowContent
 * lays out the code, the display name and a check mark for the selected row.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.model.CurrencyCode

import java.util.Currency

/**
 * Item body written as the raw (scope, index, composer, changed) function so the grid can call it
 * directly. index is read straight from items, so the grid's item count must not exceed
 * items.size.
 */
class CurrencyPickerItemContent(
    private val items: List<CurrencyCode>,
    private val selectedId: String,
    private val onDismiss: () -> Unit,
    private val onSelected: (CurrencyCode) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    @OptIn(InternalComposeApi::class)
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Bits 1–2 of changed describe the scope. When both are zero the caller gave no
        // information, so the composer is asked, and 0b0100 (changed) or 0b0010 (same) is
        // recorded.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The same check for index in bits 4–5, recording 0b00100000 or 0b00010000.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body runs unless the masked bits equal 0b10010010; otherwise skipToGroupEnd keeps
        // the previous output. For example, changed 0 with scope and index both unchanged gives
        // dirty 0b00010010. That differs from 0b10010010 in bit 7, so the body still runs; a skip
        // needs that bit set in changed by the caller.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            // Throws IndexOutOfBoundsException if the grid asks for an index past the end of
            // items.
            val currencyItem: CurrencyCode = items[index]
            val itemBody: @Composable () -> Unit = {
                CurrencyPickerItem(currencyItem, selectedId, onSelected, onDismiss)
            }
            // A composable lambda compiles to a (Composer, Int) function, so it can run on the grid's composer.
            @Suppress("UNCHECKED_CAST")
            val runItemBody = itemBody as (Composer, Int) -> Unit
            runItemBody(composer, 1)
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/**
 * Selection is matched by code name against selectedId, so a null selectedId leaves every row
 * unselected.
 */
@Composable
internal fun CurrencyPickerItem(
    option: CurrencyCode,
    selectedId: String?,
    onSelected: (CurrencyCode) -> Unit,
    onDismiss: () -> Unit,
) {
    val isSelected = option.name == selectedId
    // Currency.getInstance throws IllegalArgumentException for a name that is not an ISO 4217
    // code, so every CurrencyCode name must be one.
    val currency = Currency.getInstance(option.name)
    ContentSurface(
        onClick =
            remember(isSelected, onDismiss, onSelected, option) {
                // Rebuilt only when isSelected, either callback or option changes, so
                // recompositions with equal inputs keep the same onClick instance.
                CurrencyPickerClickAction(
                    isSelected,
                    onDismiss,
                    onSelected,
                    option,
                )
            },
        modifier =
            Modifier.clearAndSetSemantics(
                remember(option, currency, isSelected, onDismiss, onSelected) {
                    // clearAndSetSemantics drops the semantics of the texts and icon inside, so
                    // this block alone describes the row to accessibility services.
                    CurrencyPickerSelectAction(
                        option,
                        currency,
                        isSelected,
                        onDismiss,
                        onSelected,
                    )
                },
            ),
        shape = ControlShape,
        color =
            if (isSelected) {
                // Selected rows get a faint gold fill and a thicker 1.1 dp gold border. Other rows
                // use the surface colour with a 0.8 dp border at 8% onSurface.
                ActionGold.copy(alpha = 0.14f)
            } else {
                MaterialTheme.colorScheme.surface
            },
        border =
            BorderStroke(
                width = if (isSelected) 1.1.dp else 0.8.dp,
                color =
                    if (isSelected) {
                        ActionGold.copy(alpha = 0.42f)
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                    },
            ),
        content = {
            CurrencyPickerRowContent(
                isSelected,
                option,
                currency,
            )
        },
    )
}

/**
 * Picking the selected currency again only closes the sheet; any other currency is reported.
 */
private class CurrencyPickerClickAction(
    private val isSelected: Boolean,
    private val onDismiss: () -> Unit,
    private val onSelected: (CurrencyCode) -> Unit,
    private val currencyItem: CurrencyCode,
) : () -> Unit {
    override fun invoke() {
        if (isSelected) onDismiss() else onSelected(currencyItem)
    }
}

/**
 * The row's whole accessible node: code and name, selected state, and the same click as a tap.
 */
private class CurrencyPickerSelectAction(
    private val currencyItem: CurrencyCode,
    private val currency: Currency,
    private val isSelected: Boolean,
    private val onDismiss: () -> Unit,
    private val onSelected: (CurrencyCode) -> Unit,
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Builds the row's single accessibility node, announcing it as a radio button.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) = with(receiver) {
        // Code then display name, e.g. "USD US Dollar". displayName follows the default locale, so
        // the spoken name changes with the device language.
        contentDescription = "${currencyItem.name} ${currency.displayName}"
        selected = isSelected
        role = Role.RadioButton
        onClick {
            // Reuses CurrencyPickerClickAction so an accessibility click follows the same rule as
            // a tap.
            CurrencyPickerClickAction(isSelected, onDismiss, onSelected, currencyItem)()
            // Returning true reports the action as handled.
            true
        }
    }
}

/**
 * Shows the code on the first line, tinted gold when selected, and the name below it.
 */
@Composable
private fun CurrencyPickerRowContent(
    isSelected: Boolean,
    currencyItem: CurrencyCode,
    currency: Currency,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // weight(1f) gives the text column all width left after the icon, keeping the check mark
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = currencyItem.name,
                color = if (isSelected) ActionGold else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // maxLines = 1 keeps long currency names to a single line.
            Text(
                text = currency.displayName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        if (isSelected) {
            // Has no description of its own because the row's semantics are cleared and selection
            // is announced through selected instead.
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ActionGold,
            )
        }
    }
}
