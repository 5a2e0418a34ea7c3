/*
 * Renders one budget row of a lazy list, picked from items by index, along with that row's action
 * menu. Whether a menu is open is held in the shared menuIdState, which stores the id of the one
 * budget whose menu is expanded, so opening another row's menu closes the previous one. Edit and
 * pause/resume hand the budget to callbacks, while delete only records its id in deleteIdState.
 */
package com.pridavio.monaura.feature.budget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.ManagedBudget

/**
 * menuIdState and deleteIdState are shared by every row built from this instance; this class only
 * ever writes an item's id or null into them.
 */
internal class BudgetManagementItem(
    private val items: List<ManagedBudget>,
    private val onOpen: (ManagedBudget) -> Unit,
    private val state: BudgetUiState,
    private val menuIdState: MutableState<String?>,
    private val onEdit: (ManagedBudget) -> Unit,
    private val onToggleStatus: (ManagedBudget) -> Unit,
    private val deleteIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, since an out-of-range index throws instead of rendering an
        // empty row.
        val item = items[index]
        Box {
            // The first two lambdas do nothing, the next opens the budget, and the last opens this
            // row's menu by storing the item's id.
            BudgetRow(
                item,
                false,
                false,
                false,
                {},
                {},
                {
                    onOpen(item)
                },
                {
                    menuIdState.value = item.id
                },
            )
            // Expanded is derived rather than stored: it is true only while menuIdState equals
            // this item's id, so budgets sharing an id would open together.
            DropdownMenu(
                expanded = menuIdState.value == item.id,
                onDismissRequest = { menuIdState.value = null },
            ) {
                // Each action resets menuIdState to null before running its callback, so the menu
                // is closed whatever the callback does next.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.budget_edit)) },
                    onClick = {
                        menuIdState.value =
                            null
                        onEdit(item)
                    },
                )
                // Pause appears only for ACTIVE; any other status gets Resume, and both call the
                // same toggle.
                if (item.status ==
                    BudgetStatus.ACTIVE
                ) {
                    DropdownMenuItem(
                        text = {
                            Text(stringResource(R.string.budget_pause))
                        },
                        onClick = {
                            menuIdState.value =
                                null
                            onToggleStatus(
                                item,
                            )
                        },
                    )
                } else {
                    DropdownMenuItem(
                        text = {
                            Text(stringResource(R.string.budget_resume))
                        },
                        onClick = {
                            menuIdState.value =
                                null
                            onToggleStatus(
                                item,
                            )
                        },
                    )
                }
                // Nothing is removed here: the menu closes and the id is published in
                // deleteIdState for its observer.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.budget_delete)) },
                    onClick = {
                        menuIdState.value =
                            null
                        deleteIdState.value =
                            item.id
                    },
                )
            }
        }
    }
}
