/*
 * Forwards the selected transaction entry kind to the view model's kind-change handler as a
 * function object.
 */
package com.pridavio.monaura.feature.transaction

private class KindChangedFunction(
    private val viewModel: TransactionEntryViewModel
) : (TransactionEntryKind) -> Unit {
    override fun invoke(kind: TransactionEntryKind) {
        viewModel.onKindChanged(kind)
    }
}
