/*
 * Keeps a StateFlow of the selected currency, its customized denomination ids, storage usage, any
 * pending upload and the busy and error flags. A pending upload is mirrored into the checkpoint as
 * a currency, a denomination id and a draft file path. On construction the view model claims the
 * checkpoint's path, prunes unclaimed draft files and reads the draft back. prepareUpload waits
 * for that restoration before it writes a new draft, and savePending hands the bytes to the
 * repository, clearing the draft once they are saved. selectCurrency, prepareUpload, dismissUpload
 * and savePending return early while isWorking is true.
 */
package com.pridavio.monaura.feature.customcurrency

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pridavio.monaura.core.designsystem.DraftMediaProtection
import com.pridavio.monaura.core.domain.CurrencyDenomination
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.domain.CustomCurrencyRepository
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.model.CurrencyCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the custom currency image state for the selected currency. A pending upload is kept
 * as a draft in the checkpoint so it can be restored, and is cleared when the currency changes.
 */
class CustomCurrencyViewModel(
    private val repository: CustomCurrencyRepository,
    initialCurrency: CurrencyCode,
    private val draftStore: CurrencyUploadDraftStore,
    val checkpoint: CurrencyUploadDraftCheckpoint = CurrencyUploadDraftCheckpoint(initialCurrency),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * isWorking starts true when the checkpoint names a draft path, so the screen stays busy until
     * restoration has read or dropped that draft.
     */
    private val _uiState = MutableStateFlow(
        CustomCurrencyUiState(
            selectedCurrency = checkpoint.currency,
            isWorking = checkpoint.sourcePath != null,
        ),
    )
    val uiState: StateFlow<CustomCurrencyUiState> = _uiState.asStateFlow()

    // Drops unclaimed draft files, then restores a pending upload recorded in the checkpoint.
    private val restoration = run {
        // Claiming before removeUnowned puts the checkpoint's own draft among the protected paths,
        // so pruning keeps it. The claim is keyed by this instance and is dropped by
        // release(this).
        DraftMediaProtection.claim(this, setOfNotNull(checkpoint.sourcePath))
        // Runs synchronously during construction, so it depends on _uiState being declared above
        // this property.
        refresh()
        viewModelScope.launch {
            withContext(ioDispatcher) { draftStore.removeUnowned(DraftMediaProtection.paths()) }
            // Without a recorded path, restoration ends after pruning.
            val path = checkpoint.sourcePath ?: return@launch
            try {
                // first throws if the stored id matches no denomination of the currency, including
                // a null id. The catch below then discards the draft and shows the error.
                val denomination = CurrencyDenominationCatalog.forCurrency(checkpoint.currency)
                    .first { it.id == checkpoint.denominationId }
                val bytes = withContext(ioDispatcher) { draftStore.read(path) }
                _uiState.update {
                    it.copy(
                        pendingUpload = PendingCurrencyUpload(denomination, bytes),
                        isWorking = false,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not treated as a failed restore.
                throw e
            } catch (error: Exception) {
                clearDraft()
                _uiState.update { it.copy(isWorking = false, errorVisible = true) }
            }
        }
    }

    /** Switches the selected currency and clears any pending draft. */
    fun selectCurrency(currency: CurrencyCode) {
        // Ignored while busy, which includes the time restoration is still reading a draft.
        if (_uiState.value.isWorking) return
        clearDraft()
        checkpoint.currency = currency
        _uiState.update { it.copy(selectedCurrency = currency, pendingUpload = null) }
        refresh()
    }

    fun prepareUpload(denomination: CurrencyDenomination, bytes: ByteArray?) {
        if (_uiState.value.isWorking) return
        // Images larger than 20 MiB are rejected.
        if (bytes == null || bytes.isEmpty() || bytes.size > 20_971_520) {
            // Null, empty or oversized bytes only raise the error; isWorking stays false and
            // nothing is written.
            _uiState.update { it.copy(errorVisible = true) }
            return
        }
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            var newSourcePath: String? = null
            try {
                // Waiting for restoration keeps its read or its clearDraft from overlapping this
                // write and the checkpoint update.
                restoration.join()
                newSourcePath = withContext(ioDispatcher) { draftStore.write(bytes) }
                // If the scope was cancelled during the write, this throws, and the finally block
                // discards the new file because the checkpoint does not name it.
                currentCoroutineContext().ensureActive()
                // Discards the previous draft and drops the old claim before the new path is
                // recorded here and claimed below.
                clearDraft()
                checkpoint.denominationId = denomination.id
                checkpoint.sourcePath = requireNotNull(newSourcePath)
                DraftMediaProtection.claim(this@CustomCurrencyViewModel, setOf(requireNotNull(newSourcePath)))
                _uiState.update {
                    it.copy(
                        pendingUpload = PendingCurrencyUpload(denomination, bytes),
                        isWorking = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                // The previous draft stays recorded if the failure came before clearDraft ran.
                _uiState.update { it.copy(isWorking = false, errorVisible = true) }
            } finally {
                // The written file is kept only if it became the checkpoint's draft.
                if (newSourcePath != checkpoint.sourcePath) draftStore.discard(newSourcePath)
            }
        }
    }

    /**
     * The path is read before the checkpoint fields are nulled, so the file is discarded only
     * after the checkpoint no longer names it. release drops every path claimed by this instance.
     */
    private fun clearDraft() {
        val path = checkpoint.sourcePath
        checkpoint.sourcePath = null
        checkpoint.denominationId = null
        DraftMediaProtection.release(this)
        draftStore.discard(path)
    }

    fun dismissUpload() {
        if (_uiState.value.isWorking) return
        clearDraft()
        _uiState.update { it.copy(pendingUpload = null) }
    }

    fun dismissError() = _uiState.update { it.copy(errorVisible = false) }

    fun savePending(
        expected: PendingCurrencyUpload,
        bytes: ByteArray,
        preservingTransparency: Boolean,
        onProRequired: (() -> Unit)? = null,
    ) {
        // The identity check ignores a PendingCurrencyUpload object other than the one currently
        // held, even if its contents are equal.
        if (_uiState.value.isWorking || _uiState.value.pendingUpload !== expected) return
        _uiState.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            try {
                val saved = repository.saveImage(expected.denomination, bytes, preservingTransparency)
                // When the save returns false, the upload and its draft are kept for another try
                // and the error is shown.
                if (saved) clearDraft()
                _uiState.update { it.copy(
                    pendingUpload = if (saved) null else expected,
                    isWorking = false, errorVisible = !saved,
                ) }
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                // A ProRequired failure hides the error only if a callback is given; otherwise it
                // shows like any other failure. Either way, the pending upload and the draft are
                // kept.
                val paywall = error is ProRequired && onProRequired != null
                _uiState.update { it.copy(isWorking = false, errorVisible = !paywall) }
                if (paywall) onProRequired?.invoke()
            }
        }
    }

    /** Restore one denomination's shipped default. */
    fun restore(denomination: CurrencyDenomination) {
        viewModelScope.launch {
            // isWorking is set only for the duration of deleteImage, and a false result shows the
            // error.
            _uiState.update { it.copy(isWorking = true) }
            val restored = repository.deleteImage(denomination)
            _uiState.update { it.copy(isWorking = false, errorVisible = !restored) }
            refresh()
        }
    }

    /** Removes all custom images through the repository. */
    fun resetAll() {
        viewModelScope.launch {
            _uiState.update { it.copy(isWorking = true) }
            val reset = repository.resetAll()
            _uiState.update { it.copy(isWorking = false, errorVisible = !reset) }
            refresh()
        }
    }

    private fun refresh() {
        // The repository is queried on the calling thread, using the currency read here.
        val selectedCurrency = _uiState.value.selectedCurrency
        _uiState.update {
            it.copy(
                customizedIds = repository.customizedIds(selectedCurrency),
                storageUsage = repository.storageUsage(),
            )
        }
    }

    /**
     * A new instance claims the path again from the checkpoint before it prunes.
     */
    override fun onCleared() {
        DraftMediaProtection.release(this)
    }

    companion object {
        /** Factory that supplies the view model's dependencies. */
        fun factory(
            repository: CustomCurrencyRepository,
            initialCurrency: CurrencyCode,
            draftStore: CurrencyUploadDraftStore,
            checkpoint: CurrencyUploadDraftCheckpoint,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked, so this view model is returned whatever modelClass is
            // requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CustomCurrencyViewModel(repository, initialCurrency, draftStore, checkpoint) as T
        }
    }
}
