/*
 * Maps a list index to a key built from that index and its item.
 */
package com.pridavio.monaura.screenshot

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
