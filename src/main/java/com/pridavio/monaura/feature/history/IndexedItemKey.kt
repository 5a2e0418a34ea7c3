/*
 * Builds a lazy list key by passing each index and its entry to key.
 */
package com.pridavio.monaura.feature.history

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
