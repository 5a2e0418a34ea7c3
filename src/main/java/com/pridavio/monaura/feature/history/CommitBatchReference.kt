/*
 * Wraps the view model's commitBatch call as a reusable no-argument function object.
 */
package com.pridavio.monaura.feature.history

private class CommitBatchReference(private val viewModel: TransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.commitBatch()
    }
}
