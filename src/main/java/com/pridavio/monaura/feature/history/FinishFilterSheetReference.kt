/*
 * Forwards the applied flag unchanged to finishFilterSheet on the held view model.
 */
package com.pridavio.monaura.feature.history

internal class FinishFilterSheetReference(
    private val viewModel: TransactionHistoryViewModel,
) : (Boolean) -> Unit {
    override fun invoke(applied: Boolean) = viewModel.finishFilterSheet(applied)
}
