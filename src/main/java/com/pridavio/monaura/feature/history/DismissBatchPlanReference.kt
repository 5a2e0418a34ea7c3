/*
 * Wraps dismissBatchPlan on the held view model as a plain no-argument function object.
 */
package com.pridavio.monaura.feature.history

private class DismissBatchPlanReference(private val viewModel: TransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissBatchPlan()
    }
}
