/*
 * Each invoke runs retryNewer on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class RetryNewerReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryNewer()
}
