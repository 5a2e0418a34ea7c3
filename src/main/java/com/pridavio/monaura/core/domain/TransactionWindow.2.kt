package com.pridavio.monaura.core.domain

val TransactionHistoryItem.cursor: TransactionHistoryCursor
    get() = TransactionHistoryCursor(timestamp = timestamp, sortKey = sortKey)

/**
 * Sorting the id lists and trimming and lowercasing the text make filters that differ only in
 * order, case or outer spaces give equal strings.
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
