package com.pridavio.monaura.feature.settings

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any>
) : (Int) -> Any? {
  /**
   * Same index contract as ItemKeyLookup: index must lie within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
