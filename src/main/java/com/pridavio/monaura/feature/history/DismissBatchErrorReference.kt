/*
 * Wraps dismissBatchError on the held view model as a plain no-argument function object.
 */
package com.pridavio.monaura.feature.history

private class DismissBatchErrorReference(private val viewModel: TransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissBatchError()
    }
}
