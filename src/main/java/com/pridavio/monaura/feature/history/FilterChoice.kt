/*
 * Describes one selectable filter entry: its id, label, selection state, optional visual details
 * and an action callback.
 */
package com.pridavio.monaura.feature.history

private data class FilterChoice(
    val id: String,
    val label: String,
    val selected: Boolean,
    val icon: String? = null,
    val color: String? = null,
    val subtitle: String? = null,
    val customIconPath: String? = null,
    val action: () -> Unit,
)
