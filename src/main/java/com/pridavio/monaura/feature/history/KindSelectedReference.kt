/*
 * Forwards the selected TransactionKind, or null, unchanged to the view model's onKindSelected.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.model.TransactionKind

internal class KindSelectedReference(
    private val viewModel: TransactionHistoryViewModel,
) : (TransactionKind?) -> Unit {
    override fun invoke(kind: TransactionKind?) = viewModel.onKindSelected(kind)
}
