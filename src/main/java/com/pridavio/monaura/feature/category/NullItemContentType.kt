/*
 * Returns null as the content type for every item, whatever the item's value.
 */
package com.pridavio.monaura.feature.category

internal object NullItemContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
