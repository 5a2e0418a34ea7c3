/*
 * Binds one fixed value to a selection callback, producing a no-argument click handler.
 */
package com.pridavio.monaura.feature.budget

internal class ZoneSelectAction(
    private val onSelect: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() {
        onSelect(value)
    }
}
