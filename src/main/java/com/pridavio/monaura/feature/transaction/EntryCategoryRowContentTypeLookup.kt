/*
 * Maps a list index to a content type by applying contentType to the item at that position.
 */
package com.pridavio.monaura.feature.transaction

internal class EntryCategoryRowContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup before contentType runs.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
