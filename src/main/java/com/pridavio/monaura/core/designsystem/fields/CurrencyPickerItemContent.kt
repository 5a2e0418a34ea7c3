package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.model.CurrencyCode

import java.util.Currency

class CurrencyPickerItemContent(
    private val items: List<CurrencyCode>,
    private val selectedId: String,
    private val onDismiss: () -> Unit,
    private val onSelected: (CurrencyCode) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Bits 1–2 of changed hold the scope's state and bits 4–5 the index's. When the caller
        // left a slot at 0, the composer is asked and Different (0b0100, 0b00100000) or Same
        // (0b0010, 0b00010000) is recorded.
        var dirty = changed
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Runs the body unless the masked bits match the all-unchanged pattern with bit 0 clear. A
        // set bit 0 forces a run.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
            // Throws if the grid passes an index outside items.
            val currencyItem: CurrencyCode = items[index]
            // Currency.getInstance throws for a name that is not a known ISO 4217 code.
            val itemBody: @Composable () -> Unit = {
                val isSelected = currencyItem.name == selectedId
                val currency = Currency.getInstance(currencyItem.name)
                ContentSurface(
                    onClick =
                        remember(isSelected, onDismiss, onSelected, currencyItem) {
                            // Keyed on every captured input, so a new click action is built only
                            // when one of them changes.
                            CurrencyPickerClickAction(
                                isSelected,
                                onDismiss,
                                onSelected,
                                currencyItem,
                            )
                        },
                    modifier =
                        Modifier.clearAndSetSemantics(
                            remember(currencyItem, currency, isSelected, onDismiss, onSelected) {
                                // clearAndSetSemantics drops the row's inner semantics, so
                                // accessibility sees only this action's node.
                                CurrencyPickerSelectAction(
                                    currencyItem,
                                    currency,
                                    isSelected,
                                    onDismiss,
                                    onSelected,
                                )
                            },
                        ),
                    shape = ControlShape,
                    containerColor =
                        if (isSelected) {
                            // The selected row gets a 14% gold fill and a thicker 42% gold border;
                            // other rows keep the surface colour.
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
                            currencyItem,
                            currency,
                        )
                    },
                )
            }
            // A composable lambda compiles to a (Composer, Int) function, so it can run on the grid's composer.
            @Suppress("UNCHECKED_CAST")
            val runItemBody = itemBody as (Composer, Int) -> Unit
            // Passes 1 so bit 0 forces the body to run rather than skip.
            runItemBody(composer, 1)
        } else {
            // Leaves the previous output of this group in place.
            composer.skipToGroupEnd()
        }
    }
}
