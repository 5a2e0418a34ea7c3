/*
 * Keeps the tag management screen state in one StateFlow and sends every read and write through
 * the repository. refresh loads a snapshot unless a write is running. save, delete and
 * setShowInTransactionEntry all go through perform, which cancels any pending read, marks the
 * state as working, runs the write and then reloads. Construction starts the first read.
 */
package com.pridavio.monaura.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.core.domain.TagRepository
import com.pridavio.monaura.core.domain.TagRepositoryException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TagViewModel(
    private val repository: TagRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(TagUiState())
    val uiState: StateFlow<TagUiState> = _uiState.asStateFlow()
    /**
     * Set by the first successful reload and never reset. After that, refresh no longer shows
     * isLoading, and read errors no longer set loadFailed.
     */
    private var loaded = false
    /**
     * Holds the refresh job so that a later refresh or a write can cancel it before its older
     * snapshot lands.
     */
    private var readJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        // Ignored while a write runs, because perform reloads after its write finishes.
        if (_uiState.value.isWorking) return
        readJob?.cancel()
        _uiState.update { it.copy(isLoading = !loaded, failureReason = null, errorMessage = null) }
        readJob = viewModelScope.launch {
            try {
                reload()
            } catch (exception: CancellationException) {
                // Rethrown so that a read cancelled by a newer refresh or a write is not shown as
                // an error.
                throw exception
            } catch (exception: Exception) {
                showError(exception, readFailure = true)
            }
        }
    }

    fun save(id: String?, draft: TagDraft, onProRequired: (() -> Unit)? = null, onSaved: () -> Unit) {
        perform(onSaved, onProRequired) {
            // A null id creates a tag; any other id updates that tag.
            if (id == null) repository.create(draft) else repository.update(id, draft)
        }
    }

    fun delete(id: String, onDeleted: () -> Unit) {
        perform(onDeleted) { repository.delete(id) }
    }

    fun setShowInTransactionEntry(show: Boolean) = perform { repository.setShowInTransactionEntry(show) }

    fun dismissError() {
        _uiState.update { it.copy(failureReason = null, errorMessage = null) }
    }

    private fun perform(
        onCommitted: () -> Unit = {},
        onProRequired: (() -> Unit)? = null,
        block: suspend () -> Unit,
    ) {
        // Writes are only allowed on a fully loaded, idle state.
        if (_uiState.value.isWorking || _uiState.value.needsRefresh || _uiState.value.isLoading || _uiState.value.loadFailed) return
        readJob?.cancel()
        _uiState.update { it.copy(isWorking = true, failureReason = null, errorMessage = null) }
        viewModelScope.launch {
            try {
                block()
                // Set before reloading so that, if the reload throws, needsRefresh stays true and
                // perform rejects further writes until a refresh succeeds.
                _uiState.update { it.copy(needsRefresh = true) }
                // Runs before the reload, so the callback fires even when the following reload
                // fails.
                onCommitted()
                reload()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // ProRequired goes to the callback only when one was passed; otherwise it is shown
                // like any other error.
                if (exception is ProRequired && onProRequired != null) onProRequired() else showError(exception)
            } finally {
                // Runs on success, failure and cancellation alike, so isWorking never stays stuck.
                _uiState.update { it.copy(isWorking = false) }
            }
        }
    }

    private suspend fun reload() {
        val snapshot = repository.loadManagement()
        // Drop the result if the read was cancelled meanwhile.
        currentCoroutineContext().ensureActive()
        loaded = true
        _uiState.update {
            it.copy(snapshot = snapshot, isLoading = false, needsRefresh = false, loadFailed = false, failureReason = null, errorMessage = null)
        }
    }

    private suspend fun showError(error: Exception, readFailure: Boolean = false) {
        // A cancelled job throws here instead of overwriting the state with an error.
        currentCoroutineContext().ensureActive()
        val reason = (error as? TagRepositoryException)?.reason
        _uiState.update {
            it.copy(
                isLoading = false,
                loadFailed = readFailure && !loaded,
                failureReason = reason,
                errorMessage = error.message ?: "Unknown error",
            )
        }
    }

    companion object {
        fun factory(repository: TagRepository) = viewModelFactory { initializer { TagViewModel(repository) } }
    }
}
