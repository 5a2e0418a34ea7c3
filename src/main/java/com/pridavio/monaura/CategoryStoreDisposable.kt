package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Releases the category store on every dispose except a configuration change while the category
 * target is still visible.
 */
class CategoryStoreDisposable(
    private val activity: MainActivity,
    private val editorStores: RetainedEditorStores,
    private val categoryStoreKey: String,
    private val categoryTargetVisible: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Keep the store across a configuration change while the category target is still shown.
        if (activity.isChangingConfigurations && categoryTargetVisible.value) {
            return
        }
        // Reached on a real dispose, or on a configuration change after the category target
        // closed.
        editorStores.release(categoryStoreKey)
    }
}
