/*
 * A no-argument callback that runs the view model's clearFilters on each invoke.
 */
package com.pridavio.monaura.feature.history

internal class ClearFiltersReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearFilters()
}
