/*
 * Key function that ignores its argument and always returns null.
 */
package com.pridavio.monaura.feature.transaction

internal object EntryCategoryRowNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
