/*
 * Fixed tag preference whose read always returns true.
 */
package com.pridavio.monaura.core.database

internal object AlwaysShowTagPreferenceStore : TagPreferenceStore {
    override fun showInTransactionEntry(): Boolean = true

    /**
     * Discards the argument, so a later read still returns true.
     */
    override fun setShowInTransactionEntry(show: Boolean) = Unit
}
