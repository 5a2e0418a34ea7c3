package com.pridavio.monaura.feature.settings

/** Maps a list index to the key of the item at that index. */
class ItemKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any>
) : (Int) -> Any {
  /**
   * index must lie within items, or the list access throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
