package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Keeps the category editor store across a configuration change while the
 * entry categories are showing, and releases it otherwise.
 */
internal class CategoryStoreDisposer(
    private val activity: MainActivity,
    private val editorStores: RetainedEditorStores,
    private val categoryStoreKey: String,
    private val showingEntryCategories: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The store is kept only when both hold: a configuration change is under way and entry
        // categories are showing.
        val retainingCategoryEditor = activity.isChangingConfigurations &&
            showingEntryCategories.value
        if (!retainingCategoryEditor) {
            editorStores.release(categoryStoreKey)
        }
    }
}
