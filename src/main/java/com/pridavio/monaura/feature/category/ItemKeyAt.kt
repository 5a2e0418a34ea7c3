/*
 * Turns a per-item key function into an index-based one by looking up the item; an index outside
 * items throws.
 */
package com.pridavio.monaura.feature.category

internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
