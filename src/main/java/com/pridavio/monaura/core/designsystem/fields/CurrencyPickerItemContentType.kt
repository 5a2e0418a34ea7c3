/*
 * Maps a grid index to a content type by applying contentType to the currency at that index.
 */
package com.pridavio.monaura.core.designsystem.fields

import com.pridavio.monaura.core.model.CurrencyCode

class CurrencyPickerItemContentType(
    private val contentType: (CurrencyCode) -> Any?,
    private val items: List<CurrencyCode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
