/*
 * On Compose effect disposal, releases the entry editor's retained store or keeps it, depending on
 * whether a configuration change is under way and whether the transaction target is visible.
 */
package com.pridavio.monaura

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Releases the entry editor store when [shouldReleaseEditorOnDispose] allows it.
 */
internal class EntryStoreDisposer(
    private val activity: MainActivity,
    private val editorStores: RetainedEditorStores,
    private val entryStoreKey: String,
    private val transactionTargetVisible: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Both values are read at disposal time, not when the disposer is built.
        if (shouldReleaseEditorOnDispose(
                activity.isChangingConfigurations,
                transactionTargetVisible.value
            )
        ) {
            editorStores.release(entryStoreKey)
        }
    }
}
