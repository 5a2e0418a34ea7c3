/*
 * Maps a grid index to a key by applying key to the currency at that index.
 */
package com.pridavio.monaura.core.designsystem.fields

import com.pridavio.monaura.core.model.CurrencyCode

class CurrencyPickerItemKey(
    private val key: (CurrencyCode) -> Any,
    private val items: List<CurrencyCode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
