/*
 * Key function that returns null for every zone id string, whatever its value.
 */
package com.pridavio.monaura.feature.budget

private object ZoneSelectionPopoverDefaultKey : (String) -> Any? {
    override fun invoke(item: String): Any? = null
}
