/*
 * Draws one zone id as a selectable choice, highlighted only when it equals selected exactly. The
 * remembered click handler passes the raw id to onSelect.
 */
package com.pridavio.monaura.feature.budget

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ZoneSelectionPopoverItem(
    private val items: List<String>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val zoneId = items[index]
        // Display only: America_New_York is shown as America New York.
        val label = zoneId.replace('_', ' ')
        val selectedRow = zoneId == selected

        SelectionChoice(
            text = label,
            selected = selectedRow,
            onClick = remember(onSelect, zoneId) {
                ZoneSelectAction(onSelect, zoneId)
            },
        )
    }
}
