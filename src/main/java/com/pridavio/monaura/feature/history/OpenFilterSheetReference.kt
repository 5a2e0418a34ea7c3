/*
 * Each invoke runs openFilterSheet on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class OpenFilterSheetReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openFilterSheet()
}
