/*
 * Merges a fetched transaction history page into the current window for an initial, older or newer
 * load, drops repeated ids, orders items newest first and caps the size. Items over the cap are
 * removed from the side away from the load, and that side's load flag is set so they can be
 * fetched again.
 */
package com.pridavio.monaura.core.domain

object TransactionWindowReducer {
    const val PAGE_SIZE = 50
    const val MAX_ITEMS = 500

    fun reduce(
        current: TransactionWindow,
        direction: TransactionPageDirection,
        page: TransactionHistoryPage,
        maxItems: Int = MAX_ITEMS
    ): TransactionWindow {
        require(maxItems > 0)
        val merged = when (direction) {
            TransactionPageDirection.INITIAL -> page.items
            TransactionPageDirection.OLDER -> current.items + page.items
            TransactionPageDirection.NEWER -> page.items + current.items
        }
        // distinctBy keeps the first copy of each id, so on NEWER the page's copy wins and on
        // OLDER the window's copy does; timestamp ties fall back to sortKey.
        val unique = merged.distinctBy { it.id }
            .sortedWith(compareByDescending<TransactionHistoryItem> { it.timestamp }.thenByDescending { it.sortKey })
        val trimmedAtTail = (unique.size - maxItems).coerceAtLeast(0)
        val items = when (direction) {
            TransactionPageDirection.INITIAL,
            TransactionPageDirection.NEWER -> unique.take(maxItems)
            // With 500 held and 50 new older items, size is 550 and trimmedAtTail is 50, so the 50
            // newest are dropped and canLoadNewer becomes true.
            TransactionPageDirection.OLDER -> unique.drop(trimmedAtTail)
        }
        return when (direction) {
            TransactionPageDirection.INITIAL -> TransactionWindow(
                items = items,
                canLoadOlder = page.hasMore || trimmedAtTail > 0,
                canLoadNewer = false
            )

            TransactionPageDirection.OLDER -> TransactionWindow(
                items = items,
                canLoadOlder = page.hasMore,
                canLoadNewer = current.canLoadNewer || trimmedAtTail > 0
            )

            TransactionPageDirection.NEWER -> TransactionWindow(
                items = items,
                canLoadOlder = current.canLoadOlder || trimmedAtTail > 0,
                canLoadNewer = page.hasMore
            )
        }
    }
}
