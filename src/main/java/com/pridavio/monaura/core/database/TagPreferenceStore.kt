/*
 * Reads and writes one boolean setting: whether tags appear during transaction entry.
 */
package com.pridavio.monaura.core.database

interface TagPreferenceStore {
    fun showInTransactionEntry(): Boolean
    fun setShowInTransactionEntry(show: Boolean)
}
