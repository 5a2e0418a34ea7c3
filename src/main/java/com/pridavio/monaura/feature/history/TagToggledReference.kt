/*
 * Forwards each toggled tag string to the view model's onTagToggled.
 */
package com.pridavio.monaura.feature.history

internal class TagToggledReference(
    private val viewModel: TransactionHistoryViewModel,
) : (String) -> Unit {
    override fun invoke(tag: String) = viewModel.onTagToggled(tag)
}
