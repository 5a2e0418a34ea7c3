/*
 * Turns a per-item content-type function into an index-based one by first looking up the item; an
 * index outside items throws.
 */
package com.pridavio.monaura.feature.category

internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
