/*
 * Forwards a non-null SystemTransactionFilter to onSystemFilterSelected; unlike the kind callback,
 * this one accepts no null.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.SystemTransactionFilter

internal class SystemFilterSelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (SystemTransactionFilter) -> Unit {
    override fun invoke(filter: SystemTransactionFilter) = viewModel.onSystemFilterSelected(filter)
}
