/*
 * Maps a lazy list index to a content type by applying contentType to the item at that index.
 */
package com.pridavio.monaura.feature.budget

private class ZoneSelectionPopoverContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
