package com.pridavio.monaura.core.domain

data class TransactionWindow(
    val items: List<TransactionHistoryItem> = emptyList(),
    val canLoadOlder: Boolean = false,
    val canLoadNewer: Boolean = false,
) {
    /**
     * Older paging anchors on the last item and newer paging on the first. Both are null for an
     * empty window.
     */
    val olderAnchor: TransactionHistoryCursor? get() = items.lastOrNull()?.cursor
    val newerAnchor: TransactionHistoryCursor? get() = items.firstOrNull()?.cursor
}
