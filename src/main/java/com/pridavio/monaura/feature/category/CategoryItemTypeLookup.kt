package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

// Content type lookup by position in the item list.
class CategoryItemTypeLookup(
    private val contentType: (ManagedCategory) -> Any?,
    private val items: List<ManagedCategory>,
) : (Int) -> Any? {
    /**
     * index must be within items; anything outside throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
