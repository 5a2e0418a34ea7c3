/*
 * Forwards start and end unchecked, in that order, to the view model's onCustomDateRangeSelected.
 */
package com.pridavio.monaura.feature.history

internal class CustomDateRangeSelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (Long, Long) -> Unit {
    override fun invoke(start: Long, end: Long) =
        viewModel.onCustomDateRangeSelected(start, end)
}
