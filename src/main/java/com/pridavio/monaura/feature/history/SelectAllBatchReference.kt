/*
 * Wraps the view model's selectAllBatch call as a reusable no-argument function object.
 */
package com.pridavio.monaura.feature.history

private class SelectAllBatchReference(private val viewModel: TransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.selectAllBatch()
    }
}
