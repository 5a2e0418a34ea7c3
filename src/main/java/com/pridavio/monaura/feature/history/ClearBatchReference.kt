/*
 * Wraps the view model's clearBatch call as a reusable no-argument function object.
 */
package com.pridavio.monaura.feature.history

private class ClearBatchReference(private val viewModel: TransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearBatch()
    }
}
