/*
 * Backs a category-management screen with one StateFlow of CategoryUiState. refresh loads a
 * snapshot from the repository into that state. save, delete, setArchived and move all go through
 * perform, which runs one repository write, fires the caller's callback and then reloads. Changes
 * are refused while a load or write is running, while the snapshot is stale after a commit, or
 * after the first load has failed. Failures are published as errorReason and errorMessage, and
 * cancellation is always rethrown.
 */
package com.pridavio.monaura.feature.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.CategoryDraft
import com.pridavio.monaura.core.domain.CategoryRepository
import com.pridavio.monaura.core.domain.CategoryRepositoryException
import com.pridavio.monaura.core.domain.ManagedCategoryType
import com.pridavio.monaura.core.domain.ProRequired
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CategoryViewModel(
    private val repository: CategoryRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(CategoryUiState())
    val uiState: StateFlow<CategoryUiState> = _uiState.asStateFlow()
    /**
     * Becomes true after the first successful reload; it decides whether refresh shows the loading
     * state and whether a read failure counts as loadFailed.
     */
    private var loaded = false
    /**
     * The running refresh coroutine, cancelled by a new refresh or a write so an older read cannot
     * overwrite newer state.
     */
    private var readJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        // Skipped during a write because perform reloads on its own after committing.
        if (_uiState.value.isWorking) {
            return
        }
        readJob?.cancel()
        // isLoading is only set before the first successful load, so later refreshes keep the old
        // snapshot on screen.
        _uiState.update {
            it.copy(
                isLoading = !loaded,
                errorReason = null,
                errorMessage = null
            )
        }
        readJob = viewModelScope.launch {
            try {
                reload()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showError(error, readFailure = true)
            }
        }
    }

    fun save(
        id: String?,
        draft: CategoryDraft,
        onProRequired: (() -> Unit)? = null,
        onSaved: () -> Unit
    ) = perform(
        onCommitted = onSaved,
        onProRequired = onProRequired
    ) {
        // A null id creates a new category; any other id updates that category.
        if (id == null) {
            repository.create(draft)
        } else {
            repository.update(id, draft)
        }
    }

    fun delete(id: String, onDeleted: () -> Unit) = perform(onDeleted) {
        repository.delete(id)
    }

    fun setArchived(id: String, archived: Boolean, onCommitted: () -> Unit = {}) = perform(onCommitted) {
        repository.setArchived(id, archived)
    }

    fun move(type: ManagedCategoryType, parentId: String?, id: String, direction: Int) {
        // Also skipped while needsRefresh is set, because the sibling order below is read from the
        // cached snapshot, which is stale between a commit and its reload.
        if (_uiState.value.isWorking || _uiState.value.needsRefresh) {
            return
        }
        val siblings = _uiState.value.snapshot.categories
            .filter { it.type == type && it.parentId == parentId }
            .sortedBy { it.sortOrder }
            .map { it.id }
            .toMutableList()
        val index = siblings.indexOf(id)
        if (index < 0) {
            return
        }
        // Widened to Long so a large direction cannot overflow before clamping.
        val destination = (index.toLong() + direction).coerceIn(0L, siblings.lastIndex.toLong()).toInt()
        // For example, moving c in [a, b, c] with direction -5 clamps to 0 and sends [c, a, b]; a
        // move that clamps back to its own index sends nothing.
        if (index == destination) {
            return
        }
        siblings.add(destination, siblings.removeAt(index))
        perform {
            repository.reorder(type, parentId, siblings)
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorReason = null, errorMessage = null) }
    }

    private fun perform(
        onCommitted: () -> Unit = {},
        onProRequired: (() -> Unit)? = null,
        block: suspend () -> Unit
    ) {
        if (_uiState.value.isWorking || _uiState.value.needsRefresh || _uiState.value.isLoading ||
            _uiState.value.loadFailed
        ) {
            return
        }
        readJob?.cancel()
        _uiState.update {
            it.copy(
                isWorking = true,
                errorReason = null,
                errorMessage = null
            )
        }
        viewModelScope.launch {
            try {
                block()
                // Set before the callback and reload, so if the reload throws, the state stays
                // marked stale and perform and move stay blocked until a refresh succeeds.
                _uiState.update { it.copy(needsRefresh = true) }
                onCommitted()
                reload()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // ProRequired goes to the callback only when one was passed; otherwise it is shown
                // like any other error.
                if (error is ProRequired && onProRequired != null) {
                    onProRequired()
                } else {
                    showError(error)
                }
            } finally {
                // In finally, so isWorking clears on success, on failure and on cancellation.
                _uiState.update { it.copy(isWorking = false) }
            }
        }
    }

    private suspend fun reload() {
        val snapshot = repository.loadManagement()
        // A read cancelled while loading must not publish its snapshot or set loaded.
        currentCoroutineContext().ensureActive()
        loaded = true
        _uiState.update {
            it.copy(
                snapshot = snapshot,
                isLoading = false,
                needsRefresh = false,
                loadFailed = false,
                errorReason = null,
                errorMessage = null
            )
        }
    }

    private suspend fun showError(error: Exception, readFailure: Boolean = false) {
        currentCoroutineContext().ensureActive()
        _uiState.update {
            it.copy(
                isLoading = false,
                loadFailed = readFailure && !loaded,
                errorReason = (error as? CategoryRepositoryException)?.reason,
                errorMessage = error.message ?: "Unknown error"
            )
        }
    }

    companion object {
        fun factory(repository: CategoryRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { CategoryViewModel(repository) }
            }
    }
}
