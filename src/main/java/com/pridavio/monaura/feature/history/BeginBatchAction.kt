/*
 * Adapts a row callback so it starts batch selection on the view model, using the item's id.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistoryItem

internal class BeginBatchAction(
    private val vm: TransactionHistoryViewModel,
) : ((TransactionHistoryItem) -> Unit) {
    override fun invoke(item: TransactionHistoryItem): Unit = vm.beginBatch(item.id)
}
