/*
 * Turns a lazy list index into a key by applying key to the item at that index.
 */
package com.pridavio.monaura.feature.budget

private class ZoneSelectionPopoverKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
