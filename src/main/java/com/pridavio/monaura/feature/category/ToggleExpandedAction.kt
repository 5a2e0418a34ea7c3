/*
 * Toggles one category's id in the shared expanded set and does nothing while blocked. It assigns
 * a new set instead of mutating the old one, and that assignment is the state write observers see.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.runtime.MutableState

import com.pridavio.monaura.core.domain.ManagedCategory

internal class ToggleExpandedAction(
    private val blocked: Boolean,
    private val expanded: MutableState<Set<String>>,
    private val category: ManagedCategory,
) : () -> Unit {
    override fun invoke() {
        if (!blocked) {
        // For example, with expanded {a, b}, toggling b gives {a}, and toggling c gives {a, b, c}.
        expanded.value = if (category.id in expanded.value) {
            expanded.value - category.id
        } else {
            expanded.value + category.id
        }
        }
    }
}
