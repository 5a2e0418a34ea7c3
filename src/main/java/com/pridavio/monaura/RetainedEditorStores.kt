/*
 * Keeps one ViewModelStoreOwner per string key inside a retained ViewModel, so view models scoped
 * to a key outlive the screens that ask for them until release is called or this holder is
 * cleared.
 */
package com.pridavio.monaura

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class RetainedEditorStores : ViewModel() {
    private val owners = mutableMapOf<String, ViewModelStoreOwner>()

    fun owner(key: String): ViewModelStoreOwner =
        owners.getOrPut(key) {
            object : ViewModelStoreOwner {
                override val viewModelStore = ViewModelStore()
            }
        }

    fun release(key: String) {
        owners.remove(key)?.viewModelStore?.clear()
    }

    override fun onCleared() {
        owners.values.forEach { it.viewModelStore.clear() }
        owners.clear()
    }
}
