/*
 * Forwards the non-null query text unchanged to the view model's onSearchChanged.
 */
package com.pridavio.monaura.feature.history

internal class SearchChangedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onSearchChanged(query)
}
