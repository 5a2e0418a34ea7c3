/*
 * Default key function that ignores its item and returns null every time.
 */
package com.pridavio.monaura.core.designsystem.fields

object CurrencyPickerItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
