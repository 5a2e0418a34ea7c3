/*
 * Maps a list index to a key by applying key to the item there.
 */
package com.pridavio.monaura.feature.transaction

internal class EntryCategoryRowKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
