/*
 * Releases the account editor store when the Compose effect is disposed, but not during a
 * configuration change, so the store survives activity recreation.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult

class AccountStoreDisposable(
    private val activity: MainActivity,
    private val editorStores: RetainedEditorStores,
    private val accountStoreKey: String
) : DisposableEffectResult {
    override fun dispose() {
        if (!activity.isChangingConfigurations) {
            editorStores.release(accountStoreKey)
        }
    }
}
