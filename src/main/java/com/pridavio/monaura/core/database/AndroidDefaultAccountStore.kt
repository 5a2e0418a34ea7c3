/*
 * Keeps the default account id in a private SharedPreferences file obtained from the application
 * context. read returns null when nothing is stored, and write(null) removes the key instead of
 * storing a value.
 */
package com.pridavio.monaura.core.database

import android.content.Context
import androidx.core.content.edit

/**
 * Private app-durable storage for the optional default-account identifier.
 */
class AndroidDefaultAccountStore(context: Context) : DefaultAccountStore {
    private val preferences = context.applicationContext
        .getSharedPreferences("monaura_account_preferences", Context.MODE_PRIVATE)

    override fun read(): String? = preferences.getString(DEFAULT_ACCOUNT_KEY, null)

    override fun write(id: String?) {
        preferences.edit {
            if (id == null) remove(DEFAULT_ACCOUNT_KEY) else putString(DEFAULT_ACCOUNT_KEY, id)
        }
    }

    private companion object {
        const val DEFAULT_ACCOUNT_KEY = "default_account_id"
    }
}
