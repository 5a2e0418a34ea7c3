/*
 * Turns a screenshot bitmap into a draft transaction and tracks which drafts are still being read.
 * begin makes a draft marked as reading and adds its id to active. run reads the text, parses it,
 * picks an account and category, and saves the result under the same id. run removes the id from
 * active however it ends, and abandon removes one directly.
 */
package com.pridavio.monaura.screenshot

import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.pridavio.monaura.MonauraApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

object ScreenshotRecognition {
    /**
     * Ids of drafts whose recognition is in progress. update swaps the set atomically, so
     * concurrent runs don't lose each other's changes.
     */
    val active = MutableStateFlow(setOf<String>())

    fun begin(): ScreenshotDraft {
        val pending = ScreenshotDraft(recognition = "reading")
        active.update { it + pending.id }
        return pending
    }

    suspend fun run(
        app: MonauraApplication,
        bitmap: Bitmap,
        pending: ScreenshotDraft,
        hints: String = "",
    ) {
        val started = SystemClock.elapsedRealtime()
        try {
            val visual = ScreenshotOcr.readRegions(bitmap, hints)
            val recognized = visual.text
            val ocrFinished = SystemClock.elapsedRealtime()
            // The draft may have been discarded while OCR was running.
            withContext(Dispatchers.IO) { app.screenshotStore.draft(pending.id) } ?: return
            val parsed = withContext(Dispatchers.Default) { ScreenshotParser.parse(visual) }
            val options = app.transactionEntryRepository.loadOptions(parsed.kind)
            val rules = withContext(Dispatchers.IO) { app.screenshotStore.rules() }
            val draft = withContext(Dispatchers.Default) {
                // The saved draft is one revision past the pending one, so revision 0 becomes 1.
                // It keeps the pending id and creation time.
                val revision = pending.revision + 1
                // User rules take precedence over the parser's guesses.
                val accountId = ScreenshotMatcher
                    .first(
                        recognized,
                        rules,
                        options.accounts.filter { !it.isArchived }.map { it.id }.toSet(),
                        true,
                    )?.accountId
                    ?: ScreenshotParser.account(recognized, options.accounts)
                // Rules may only pick selectable categories, as they may only pick unarchived
                // accounts above.
                val categoryId = ScreenshotMatcher
                    .first(
                        recognized,
                        rules,
                        options.categories.filter { it.isSelectable }.map { it.id }.toSet(),
                    )?.categoryId
                    ?: ScreenshotParser.category(recognized, options.categories)
                parsed.copy(
                    id = pending.id,
                    categoryId = categoryId,
                    accountId = accountId,
                    createdAt = pending.createdAt,
                    revision = revision,
                )
            }
            withContext(Dispatchers.IO) { app.screenshotStore.saveDraft(draft) }
        } catch (error: Exception) {
            // NonCancellable lets this store update finish even when the failure is a
            // cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                val latest = app.screenshotStore.draft(pending.id)
                // Only a draft still reading is marked failed. A missing draft, or one already
                // past reading, keeps its state.
                if (latest?.recognition == "reading") {
                    app.screenshotStore.saveDraft(
                        latest.copy(revision = latest.revision + 1, recognition = "failed"),
                    )
                }
            }
            // Cancellation is rethrown after cleanup so the calling coroutine still sees it. Other
            // errors are only logged.
            if (error is CancellationException) throw error
            Log.w("ScreenshotEntry", "Local recognition failed", error)
        } finally {
            // Runs on every exit, including the early return for a discarded draft.
            active.update { it - pending.id }
        }
    }

    /**
     * Drops an id from active without touching the stored draft.
     */
    fun abandon(id: String) {
        active.update { it - id }
    }
}
