/*
 * Passes the given boolean straight to the tag view model's show-in-transaction-entry setter each
 * time it is invoked.
 */
package com.pridavio.monaura.feature.settings

internal class TagShowInTransactionEntryAction(
    private val receiver: TagViewModel,
) : (Boolean) -> Unit {
    override fun invoke(
        show: Boolean,
    ) {
        receiver.setShowInTransactionEntry(show)
    }
}
