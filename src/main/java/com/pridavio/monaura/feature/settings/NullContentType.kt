package com.pridavio.monaura.feature.settings

/** Default content type for list items: none. */
object NullContentType : (Any?) -> Nothing? {
  /**
   * Returning null gives every item the same content type, so rows can be reused across all items.
   */
  override fun invoke(item: Any?): Nothing? = null
}
