/*
 * Holds a loaded slice of history items and flags for loading more. It derives paging cursors and
 * a filter key.
 */
package com.pridavio.monaura.core.domain

data class TransactionWindow(
    val items: List<TransactionHistoryItem> = emptyList(),
    val canLoadOlder: Boolean = false,
    val canLoadNewer: Boolean = false,
) {
    /**
     * Older paging anchors on the last item and newer paging on the first. Both anchors are null
     * when the window is empty.
     */
    val olderAnchor: TransactionHistoryCursor? get() = items.lastOrNull()?.cursor
    val newerAnchor: TransactionHistoryCursor? get() = items.firstOrNull()?.cursor
}

val TransactionHistoryItem.cursor: TransactionHistoryCursor
    get() = TransactionHistoryCursor(timestamp = timestamp, sortKey = sortKey)

/**
 * Text is trimmed and lowercased and id sets are sorted, so filters that differ only in case,
 * spacing or set order give the same key.
 */
fun TransactionHistoryFilter.fingerprint(): String = listOf(
    text.trim().lowercase(),
    kind?.storageValue.orEmpty(),
    systemFilter?.name.orEmpty(),
    accountId.orEmpty(),
    categoryId.orEmpty(),
    accountIds.sorted().joinToString(","),
    categoryIds.sorted().joinToString(","),
    includeCategoryDescendants.toString(),
    statisticsEligibleOnly.toString(),
    tagIds.sorted().joinToString(","),
    startInclusive?.toEpochMilli()?.toString().orEmpty(),
    endExclusive?.toEpochMilli()?.toString().orEmpty(),
).joinToString("|")
