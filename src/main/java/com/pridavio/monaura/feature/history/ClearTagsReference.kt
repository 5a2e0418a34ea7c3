/*
 * A no-argument callback that runs the view model's clearTags on each invoke.
 */
package com.pridavio.monaura.feature.history

internal class ClearTagsReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearTags()
}
