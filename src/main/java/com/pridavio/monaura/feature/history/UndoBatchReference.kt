package com.pridavio.monaura.feature.history

/**
 * Wraps the view model's undoBatch call as a reusable no-argument function object.
 */
private class UndoBatchReference(private val viewModel: TransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.undoBatch()
    }
}
