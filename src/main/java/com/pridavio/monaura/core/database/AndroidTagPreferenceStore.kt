/*
 * Stores whether the tag field appears in transaction entry, in the same preferences file as the
 * personalization repository; it is shown when unset.
 */
package com.pridavio.monaura.core.database

import android.content.Context

class AndroidTagPreferenceStore(context: Context) : TagPreferenceStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "monaura_personalization_preferences",
        Context.MODE_PRIVATE
    )

    override fun showInTransactionEntry(): Boolean {
        return preferences.getBoolean(SHOW_TAG_FIELD, true)
    }

    override fun setShowInTransactionEntry(show: Boolean) {
        // apply() writes asynchronously, unlike the repository's commit(), and returns no success
        // result.
        preferences.edit().putBoolean(SHOW_TAG_FIELD, show).apply()
    }

    private companion object {
        const val SHOW_TAG_FIELD = "show_tag_field_in_transaction_entry"
    }
}
