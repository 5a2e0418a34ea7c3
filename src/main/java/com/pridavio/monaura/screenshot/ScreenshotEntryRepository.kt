/*
 * Forwards every call to the wrapped repository except create. create checks the screenshot draft
 * state for the fixed id and then saves through the saver. It runs on the IO dispatcher and cannot
 * be cancelled partway. A quota failure comes back to callers as ProRequired.
 */
package com.pridavio.monaura.screenshot

import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TransactionEntryOptions
import com.pridavio.monaura.core.domain.TransactionEntryRepository
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class ScreenshotEntryRepository(
    private val delegate: TransactionEntryRepository,
    private val store: ScreenshotStore,
    private val saver: ScreenshotSaver,
    private val id: String,
) : TransactionEntryRepository {
    override suspend fun loadOptions(kind: TransactionKind) = delegate.loadOptions(kind)

    override suspend fun create(command: NewLedgerTransaction) = try {
        // NonCancellable lets the checks and the save finish even if the caller's coroutine is
        // cancelled mid-way.
        withContext(NonCancellable + Dispatchers.IO) {
            val draft = store.draft(id)
            // STORAGE is thrown only when neither the screenshot store nor the delegate has a
            // draft for this id.
            if (draft == null && delegate.loadDraft(id) == null) {
                throw ScreenshotException(ScreenshotFailure.STORAGE)
            }
            // A draft still marked "reading" whose id is in the active recognition set is rejected
            // as INVALID.
            if (draft?.recognition == "reading" && id in ScreenshotRecognition.active.value) {
                throw ScreenshotException(ScreenshotFailure.INVALID)
            }
            // The command's own id is replaced by this repository's id before saving.
            saver.save(command.copy(id = id))
        }
    } catch (error: ScreenshotException) {
        // Only ScreenshotException is caught here: QUOTA becomes ProRequired and every other
        // reason is rethrown unchanged.
        if (error.reason == ScreenshotFailure.QUOTA) throw ProRequired()
        throw error
    }

    override suspend fun edit(command: NewLedgerTransaction) = delegate.edit(command)

    override suspend fun createTag(name: String, color: String) = delegate.createTag(name, color)

    override suspend fun loadDraft(transactionId: String) = delegate.loadDraft(transactionId)
}
