/*
 * Forwards the chosen preset, or null, unchanged to the view model's onDateRangeSelected.
 */
package com.pridavio.monaura.feature.history

internal class DateRangeSelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (HistoryDatePreset?) -> Unit {
    override fun invoke(preset: HistoryDatePreset?) = viewModel.onDateRangeSelected(preset)
}
