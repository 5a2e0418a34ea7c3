package com.pridavio.monaura.screenshot

class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, matching IndexedItemKey.
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
