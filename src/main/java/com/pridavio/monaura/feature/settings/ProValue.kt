/*
 * A closed set of four cases; only Limit carries a value, an Int named text.
 */
package com.pridavio.monaura.feature.settings

sealed interface ProValue {
    data object Excluded : ProValue
    data class Limit(val text: Int) : ProValue
    data object Included : ProValue
    data object Undecided : ProValue
}
