/*
 * Holds Compose-observable state for editing one screenshot draft: the loaded draft, a
 * read-failure flag and a cancel-in-progress flag. A draft becomes a transaction prefill only once
 * its recognition is "ready", and cancel deletes the stored draft before closing.
 */
package com.pridavio.monaura.screenshot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pridavio.monaura.MonauraApplication
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.feature.transaction.TransactionEntryKind
import com.pridavio.monaura.feature.transaction.TransactionEntryPrefill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ScreenshotEditorState(app: MonauraApplication, val id: String) {
    internal val repository =
        ScreenshotEntryRepository(app.transactionEntryRepository, app.screenshotStore, app.screenshotSaver, id)
    var draft by mutableStateOf<ScreenshotDraft?>(null); var readFailed by mutableStateOf(false); var canceling by mutableStateOf(false)
    val prefill: TransactionEntryPrefill? get() = draft?.takeIf { it.recognition == "ready" }?.let {
        // The key joins id and revision, so each new revision gives a new key; kinds other than
        // INCOME map to EXPENSE; an unknown currency string becomes null instead of throwing.
        TransactionEntryPrefill("${it.id}:${it.revision}", if (it.kind == TransactionKind.INCOME) TransactionEntryKind.INCOME else TransactionEntryKind.EXPENSE, it.amount, it.currency?.let { code -> runCatching { CurrencyCode.valueOf(code) }.getOrNull() }, it.accountId, it.categoryId, it.note, it.timestamp)
    }
    // Reading while nothing has loaded yet, or while recognition runs for an active screenshot.
    fun isReading(active: Set<String>) = (draft == null && !readFailed) || (draft?.recognition == "reading" && active.contains(id))
    suspend fun cancel(app: MonauraApplication, closed:()->Unit) {
        // Blocks a second cancel while one is running.
        if (canceling) return; canceling = true
        // NonCancellable lets the removal finish even if the caller's scope is cancelled; closed
        // runs only after removal succeeds, while a failure re-enables cancel.
        try { withContext(NonCancellable + Dispatchers.IO) { app.screenshotStore.removeDraft(id) }; closed() } catch (e:Exception) { readFailed = true; canceling = false }
    }
}
