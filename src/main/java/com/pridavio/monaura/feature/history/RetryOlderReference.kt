/*
 * Each invoke runs retryOlder on the held view model and takes no arguments.
 */
package com.pridavio.monaura.feature.history

internal class RetryOlderReference(
    private val viewModel: TransactionHistoryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryOlder()
}
