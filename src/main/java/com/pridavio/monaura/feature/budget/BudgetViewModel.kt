/*
 * Holds the budget screen's state in one StateFlow and drives every repository call that feeds it:
 * loading the budget list and the selected budget, paging that budget's transactions, and saving,
 * reordering, pausing or deleting budgets. Full loads (refresh, selectBudget, loadTransactions)
 * bump a generation counter and cancel every running load, so only the newest request may write
 * its result. Paging calls reuse the current generation, so their results are dropped once a newer
 * full load begins. Each write ends by calling refresh, and failures go through fail.
 */
package com.pridavio.monaura.feature.budget

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.BudgetRepository
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TransactionPageDirection
import com.pridavio.monaura.core.domain.TransactionWindow
import com.pridavio.monaura.core.domain.TransactionWindowReducer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BudgetViewModel(private val repository: BudgetRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(BudgetUiState())
    val uiState: StateFlow<BudgetUiState> = _uiState.asStateFlow()
    /**
     * Jobs for the main load and for each paging direction, kept so that a new full load can
     * cancel all three.
     */
    private var loadJob: Job? = null
    private var olderJob: Job? = null
    private var newerJob: Job? = null
    /**
     * Bumped by every full load. A coroutine captures the value at launch and applies its result
     * only if the counter still matches. For example, if refresh takes 4 and selectBudget then
     * takes 5, refresh's late result is ignored.
     */
    private var generation = 0L
    /**
     * Starts the first load when the ViewModel is created; nothing is selected yet, so selectId is
     * null and only the list is fetched.
     */
    init { refresh() }
    /**
     * The default selectId is read when the call is made, so a plain refresh() keeps whatever
     * budget is selected at that moment.
     */
    fun refresh(selectId: String? = _uiState.value.selectedBudget?.id) {
        val request = ++generation; loadJob?.cancel(); olderJob?.cancel(); newerJob?.cancel()
        _uiState.update {
            // Keeps the current selection if it already has the requested id, else takes a match
            // from the last loaded list; with no match the selection stays null until the load
            // returns.
            val selected = it.selectedBudget?.takeIf { budget -> budget.id == selectId }
                ?: it.snapshot?.budgets?.firstOrNull { budget -> budget.id == selectId }
            // With budget "a" selected, refresh("a") keeps its loaded transactions, while
            // refresh("b") empties the window.
            it.copy(
                selectedBudget = selected,
                // Reset the transaction window when the selected budget changes.
                transactionWindow = if (it.selectedBudget?.id == selectId) it.transactionWindow else TransactionWindow(),
                isLoading = true, isLoadingOlder = false, isLoadingNewer = false,
                errorMessage = null
            )
        }
        loadJob = viewModelScope.launch {
            runCatching {
                // Both calls run one after the other in the same coroutine, so if either throws,
                // neither result is applied. A null selectId skips the budget call and leaves the
                // selection null.
                repository.loadManagement() to selectId?.let { repository.loadBudget(it) }
            }.onSuccess { (snapshot, selected) ->
                if (request == generation) _uiState.update { state ->
                    state.copy(
                        snapshot = snapshot,
                        selectedBudget = selected,
                        isLoading = false,
                    )
                }
            }.onFailure {
                // runCatching also catches cancellation, so it is rethrown here to let a cancelled
                // load end quietly instead of showing an error.
                if (it is CancellationException) throw it
                // A stale failure is dropped just like a stale result.
                if (request == generation) fail(it)
            }
        }
    }
    /** Selects a budget, resetting its transaction window, and reloads it. */
    fun selectBudget(id: String?) {
        val request = ++generation; loadJob?.cancel(); olderJob?.cancel(); newerJob?.cancel()
        loadJob = null; olderJob = null; newerJob = null
        // A null id clears the selection with no repository call; the generation bump above still
        // voids any load in flight.
        if (id == null) {
            _uiState.update {
                it.copy(selectedBudget = null, transactionWindow = TransactionWindow(), isLoading = false,
                    isLoadingOlder = false, isLoadingNewer = false, errorMessage = null)
            }
            return
        }
        _uiState.update {
            // Shows the list entry at once, if present, while the full budget loads.
            it.copy(
                selectedBudget = it.snapshot?.budgets?.firstOrNull { budget -> budget.id == id },
                transactionWindow = TransactionWindow(),
                isLoading = true, isLoadingOlder = false, isLoadingNewer = false,
                errorMessage = null
            )
        }
        loadJob = viewModelScope.launch {
            runCatching {
                // A null budget becomes a failure, so its message ends up in errorMessage.
                requireNotNull(repository.loadBudget(id))
            }.onSuccess { selected ->
                if (request == generation) _uiState.update { it.copy(selectedBudget = selected, isLoading = false) }
            }.onFailure {
                if (it is CancellationException) throw it
                if (request == generation) fail(it)
            }
        }
    }
    /** Loads the first transaction page of the selected budget. */
    fun loadTransactions() = loadTransactions(refreshContext = false)
    /** Reloads the snapshot and the selected budget, then its first transaction page. */
    fun refreshTransactions() = loadTransactions(refreshContext = true)
    private fun loadTransactions(refreshContext: Boolean) {
        // Does nothing when no budget is selected.
        val budget = _uiState.value.selectedBudget ?: return
        val request = ++generation; loadJob?.cancel(); olderJob?.cancel(); newerJob?.cancel()
        loadJob = null; olderJob = null; newerJob = null
        _uiState.update {
            it.copy(isLoading = true, isLoadingOlder = false, isLoadingNewer = false, errorMessage = null)
        }
        loadJob = viewModelScope.launch {
            runCatching {
                // Without refreshContext only the first page is fetched and the snapshot stays as
                // it was, since a null snapshot is replaced by the old one below.
                val snapshot = if (refreshContext) repository.loadManagement() else null
                val selected = if (refreshContext) requireNotNull(repository.loadBudget(budget.id)) else budget
                snapshot to (selected to
                    requireNotNull(repository.loadTransactions(budget.id, TransactionPageDirection.INITIAL, null, 50)))
            }.onSuccess { (snapshot, pair) ->
                val (selected, page) = pair
                // Besides the generation, the selected id must still match, so a page never lands
                // on a different budget.
                if (request == generation && _uiState.value.selectedBudget?.id == budget.id) _uiState.update {
                    // The window is rebuilt from empty, so pages already loaded in either
                    // direction are dropped.
                    it.copy(
                        snapshot = snapshot ?: it.snapshot,
                        selectedBudget = selected,
                        transactionWindow = TransactionWindowReducer.reduce(TransactionWindow(), TransactionPageDirection.INITIAL, page),
                        isLoading = false
                    )
                }
            }.onFailure {
                if (it is CancellationException) throw it
                if (request == generation) fail(it)
            }
        }
    }
    fun loadOlder() = loadDirection(TransactionPageDirection.OLDER)
    fun loadNewer() = loadDirection(TransactionPageDirection.NEWER)
    /**
     * Fetches the next 50 transactions past the window's edge in one direction and merges them
     * into the current window.
     */
    private fun loadDirection(direction: TransactionPageDirection) {
        val state = _uiState.value
        val budget = state.selectedBudget ?: return
        val anchor = if (direction == TransactionPageDirection.OLDER) state.transactionWindow.olderAnchor else state.transactionWindow.newerAnchor
        // Returns early when that direction is exhausted or already loading, when the window has
        // no anchor for it, or while a full load runs.
        if (direction == TransactionPageDirection.OLDER && (!state.canLoadOlder || state.isLoadingOlder)) return
        if (direction == TransactionPageDirection.NEWER && (!state.canLoadNewer || state.isLoadingNewer)) return
        if (anchor == null || state.isLoading) return
        // Not incremented: paging does not void other loads, but any full load started later voids
        // this page.
        val request = generation
        _uiState.update {
            // The loading flag is set first, so a second tap in the same direction returns early.
            if (direction == TransactionPageDirection.OLDER) it.copy(isLoadingOlder = true, olderError = false) else it.copy(isLoadingNewer = true, newerError = false)
        }
        val follower = viewModelScope.launch {
            runCatching { requireNotNull(repository.loadTransactions(budget.id, direction, anchor, 50)) }
                .onSuccess { page ->
                    if (request == generation && _uiState.value.selectedBudget?.id == budget.id) _uiState.update {
                        // Reduced against the latest window inside update, so a page from the
                        // other direction that landed meanwhile is not lost.
                        val window = TransactionWindowReducer.reduce(it.transactionWindow, direction, page)
                        if (direction == TransactionPageDirection.OLDER) it.copy(transactionWindow = window, isLoadingOlder = false)
                        else it.copy(transactionWindow = window, isLoadingNewer = false)
                    }
                }.onFailure {
                    if (it is CancellationException) throw it
                    // Only the failed direction's flag and error bit change; errorMessage is left
                    // as it is, so a paging failure does not replace the screen's error.
                    if (request == generation) _uiState.update {
                        // Clear the loading flag and mark the failed direction.
                        if (direction == TransactionPageDirection.OLDER) it.copy(isLoadingOlder = false, olderError = true)
                        else it.copy(isLoadingNewer = false, newerError = true)
                    }
                }
        }
        // Stored per direction so a full load can cancel it; a previous job in the same direction
        // is cancelled first.
        if (direction == TransactionPageDirection.OLDER) { olderJob?.cancel(); olderJob = follower } else { newerJob?.cancel(); newerJob = follower }
    }
    /**
     * Creates when id is null, else updates; either way the saved id goes to refresh, so the saved
     * budget becomes selected. onSuccess runs once that refresh has started, not after it
     * finishes.
     */
    fun save(id: String?, draft: BudgetDraft, onProRequired: (() -> Unit)? = null, onSuccess: () -> Unit) {
        _uiState.update { it.copy(isSaving = true, errorMessage = null) }
        // The create branch yields repository.create's result as the id to select; the update
        // branch yields the given id.
        viewModelScope.launch { runCatching { if (id == null) repository.create(draft) else { repository.update(id, draft); id } }
            .onSuccess { saved -> _uiState.update { it.copy(isSaving = false) }; refresh(saved); onSuccess() }
            .onFailure {
                if (it is CancellationException) throw it
                // With a callback, ProRequired only clears isSaving and calls it, leaving
                // errorMessage empty; without one it is shown like any other error.
                if (it is ProRequired && onProRequired != null) _uiState.update { s -> s.copy(isSaving = false) }.also { onProRequired() } else fail(it)
            } }
    }
    fun toggleStatus(
        id: String? = _uiState.value.selectedBudget?.id,
        onProRequired: (() -> Unit)? = null,
    ) {
        // Ignored while another write runs, or when no id is given and none is selected.
        if (_uiState.value.isSaving || id == null) return
        // Resolve from the loaded list first, falling back to the selected budget; an id
        // found in neither is ignored.
        val current = _uiState.value.snapshot?.budgets?.firstOrNull { it.id == id }
            ?: _uiState.value.selectedBudget?.takeIf { it.id == id } ?: return
        mutate(onProRequired) {
            // Only ACTIVE flips to PAUSED; any other status becomes ACTIVE.
            repository.setStatus(
                id,
                if (current.status == BudgetStatus.ACTIVE) BudgetStatus.PAUSED else BudgetStatus.ACTIVE,
            )
        }
    }
    /**
     * Deletes and then reloads; the selection is cleared first only if it was the deleted budget.
     */
    fun delete(id: String? = _uiState.value.selectedBudget?.id, onSuccess: () -> Unit = {}) {
        if (_uiState.value.isSaving || id == null) return
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            try {
                repository.delete(id)
                _uiState.update { it.copy(selectedBudget = it.selectedBudget?.takeUnless { budget -> budget.id == id }, isSaving = false) }
                // refresh() reads its default after the update above, so a deleted selection
                // reloads with selectId null, and any other selection is kept.
                refresh(); onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }
    /**
     * Sends the whole new order in one call, then reloads the list and keeps the current
     * selection.
     */
    fun reorder(orderedIds: List<String>) {
        if (_uiState.value.isSaving) return
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            try {
                repository.reorder(orderedIds)
                _uiState.update { it.copy(isSaving = false) }; refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }
    fun clearError() = _uiState.update { it.copy(errorMessage = null) }
    /**
     * Shared by toggleStatus: runs block with isSaving set, then reloads with the budget that was
     * selected when the call was made, even when block changed a different budget.
     */
    private fun mutate(onProRequired: (() -> Unit)?, block: suspend () -> Unit) {
        val selected = _uiState.value.selectedBudget; val id = selected?.id
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            try {
                block()
                _uiState.update { it.copy(isSaving = false) }; refresh(selectId = id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // ProRequired is handled as in save.
                if (e is ProRequired && onProRequired != null) _uiState.update { s -> s.copy(isSaving = false) }.also { onProRequired() } else fail(e)
            }
        }
    }
    /**
     * Ends every load and save flag at once, whichever call failed, and falls back to a fixed
     * message when the error has none.
     */
    private fun fail(error: Throwable) = _uiState.update {
        it.copy(isLoading = false, isSaving = false, isLoadingOlder = false, isLoadingNewer = false, errorMessage = error.message ?: "Unable to load budgets")
    }
    companion object {
        /**
         * Lets screens build the ViewModel with a given repository, since the default factory
         * needs a no-argument constructor.
         */
        fun factory(repository: BudgetRepository): ViewModelProvider.Factory = viewModelFactory { initializer { BudgetViewModel(repository) } }
    }
}
