/*
 * Pairs the managed tag list with the transaction-entry visibility flag; Empty has no tags and the
 * flag on.
 */
package com.pridavio.monaura.core.domain

data class TagManagementSnapshot(
    val tags: List<ManagedTag>,
    val showInTransactionEntry: Boolean,
) {
    companion object {
        val Empty = TagManagementSnapshot(
            tags = emptyList(),
            showInTransactionEntry = true,
        )
    }
}
