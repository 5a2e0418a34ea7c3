/*
 * Runs an account management screen on top of AccountRepository and publishes everything through
 * one AccountUiState flow. Plain loads (refresh, openDetail) run in cancellable jobs. Changes go
 * through perform, which sets isWorking and cancels those loads. After a change is written,
 * completeChange records an AccountRecovery and resumeRecovery applies any pending default and
 * reloads. If that reload fails, the recovery stays in state: refresh or retryRecovery finishes
 * it, and most other actions are blocked until then.
 */
package com.pridavio.monaura.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.AccountFailureReason
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.AccountRepositoryException
import com.pridavio.monaura.core.domain.ManagedAccountType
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

class AccountViewModel(
    private val repository: AccountRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AccountUiState())
    /**
     * Becomes true after the first successful management load, so later refreshes update in place
     * without showing the full loading state again.
     */
    private var managementLoaded = false

    companion object {
        /**
         * Builds the view model with the given repository so a ViewModelProvider can create it.
         */
        fun factory(repository: AccountRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { AccountViewModel(repository) }
            }
    }
    /**
     * Only the newest job of each kind is kept, and the previous one is cancelled before a new
     * launch, so a slow older result cannot overwrite a newer one.
     */
    private var managementJob: Job? = null
    private var detailJob: Job? = null

    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    /**
     * The first load starts as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() {
        if (_uiState.value.isWorking) return
        // While a change is still waiting to be reloaded, a refresh finishes that recovery instead
        // of doing a plain load.
        if (_uiState.value.recovery != null) {
            retryRecovery()
            return
        }
        managementJob?.cancel()
        managementJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = !managementLoaded,
                    errorMessage = null,
                    errorReason = null,
                )
            }
            try {
                val snapshot = repository.loadManagement()
                // Checked after the suspend call so that a job cancelled during the load does not
                // publish its snapshot.
                currentCoroutineContext().ensureActive()
                managementLoaded = true
                _uiState.update {
                    it.copy(management = snapshot, isLoading = false)
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // If the failure came from cancellation, this throws instead of showing an error
                // for a superseded load.
                currentCoroutineContext().ensureActive()
                showError(throwable)
            }
        }
    }

    fun openDetail(id: String) {
        if (_uiState.value.isWorking || _uiState.value.recovery != null) return
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    detail = it.detail?.takeIf { detail -> detail.account.id == id },
                    isDetailLoading = true,
                    detailReadFailed = false,
                    errorMessage = null,
                    errorReason = null,
                )
            }
            try {
                // A null result is turned into an ACCOUNT_NOT_FOUND failure, so it goes down the
                // normal error path.
                val detail = repository.loadDetail(id)
                    ?: throw AccountRepositoryException(AccountFailureReason.ACCOUNT_NOT_FOUND, "Account unavailable")
                currentCoroutineContext().ensureActive()
                _uiState.update { it.copy(detail = detail, isDetailLoading = false) }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                currentCoroutineContext().ensureActive()
                showError(throwable, detailFailure = true)
            }
        }
    }

    fun closeDetail() {
        detailJob?.cancel()
        _uiState.update {
            it.copy(
                detail = null,
                isDetailLoading = false,
                detailReadFailed = false,
                recovery = it.recovery?.copy(selectedId = null),
            )
        }
    }

    fun save(
        id: String?,
        draft: AccountDraft,
        makeDefault: Boolean,
        onProRequired: (() -> Unit)? = null,
        onSaved: () -> Unit,
    ) = perform(onProRequired = onProRequired) {
        // create returns the new id, while update keeps the caller's id.
        val savedId = if (id == null) repository.create(draft) else {
            repository.update(id, draft)
            id
        }
        completeChange(
            recovery = AccountRecovery(
                selectedId = if (id == null) null else savedId,
                defaultAccountId = savedId.takeIf { makeDefault },
            ),
            onDone = onSaved,
        )
    }

    fun setDefault(id: String) = perform {
        repository.setDefault(id)
        // The currently open detail, if any, is reloaded after the default changes.
        completeChange(AccountRecovery(selectedId = _uiState.value.detail?.account?.id))
    }

    fun setArchived(id: String, archived: Boolean, onDone: () -> Unit = {}) = perform {
        repository.setArchived(id, archived)
        completeChange(AccountRecovery(selectedId = null), onDone)
    }

    fun delete(id: String, onDone: () -> Unit = {}) = perform {
        repository.delete(id)
        completeChange(AccountRecovery(selectedId = null), onDone)
    }

    /**
     * Moves id one step within the non-archived accounts of its type, in sortOrder order. For
     * example, with [a, b, c], moving c with direction -1 gives from 2, to 1 and [a, c, b]. Moving
     * a with -1 clamps to 0 and stops.
     */
    fun move(type: ManagedAccountType, id: String, direction: Int) {
        val active = _uiState.value.management.accounts
            .filter { !it.isArchived && it.type == type }
            .sortedBy { it.sortOrder }
            .map { it.id }
            .toMutableList()
        val from = active.indexOf(id)
        if (from < 0) return
        val to = (from + direction).coerceIn(0, active.lastIndex)
        if (from == to) return
        active.add(to, active.removeAt(from))
        perform {
            repository.reorder(type, active)
            completeChange(AccountRecovery(selectedId = null))
        }
    }

    /**
     * allowRecovery lets this pass the pending-recovery gate that blocks other changes.
     */
    fun retryRecovery() = perform(allowRecovery = true) {
        resumeRecovery()
    }

    fun dismissError() = _uiState.update {
        it.copy(errorMessage = null, errorReason = null, detailReadFailed = false)
    }

    private fun perform(
        allowRecovery: Boolean = false,
        onProRequired: (() -> Unit)? = null,
        operation: suspend () -> Unit,
    ) {
        // && binds tighter than ||, so a pending recovery blocks the call only when allowRecovery
        // is false, while isWorking always blocks it.
        if (_uiState.value.isWorking || !allowRecovery && _uiState.value.recovery != null) return
        managementJob?.cancel()
        detailJob?.cancel()
        _uiState.update {
            it.copy(isWorking = true, errorMessage = null, errorReason = null, detailReadFailed = false)
        }
        viewModelScope.launch {
            try {
                operation()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                currentCoroutineContext().ensureActive()
                // When a callback is given, ProRequired goes to the caller instead of showing an
                // error.
                if (throwable is ProRequired && onProRequired != null) {
                    onProRequired()
                } else {
                    showError(throwable)
                }
            } finally {
                // Runs on success, failure and cancellation alike, so isWorking can never stay
                // stuck.
                _uiState.update { it.copy(isWorking = false) }
            }
        }
    }

    // Stores the pending recovery first so a failed reload can be retried later.
    private suspend fun completeChange(
        recovery: AccountRecovery,
        onDone: () -> Unit = {},
    ) {
        _uiState.update {
            it.copy(
                recovery = recovery,
            )
        }
        // The change is already stored at this point. A failed reload is shown as an error but
        // leaves the recovery in place for a retry.
        try {
            resumeRecovery()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            currentCoroutineContext().ensureActive()
            showError(throwable)
        }
        // Called even when the reload failed, because the repository change itself succeeded.
        onDone()
    }

    private suspend fun resumeRecovery() {
        val recovery = _uiState.value.recovery ?: return
        // The pending default is cleared right after it is applied, so a retry after a failed
        // reload does not set it again.
        recovery.defaultAccountId?.let {
            repository.setDefault(it)
            currentCoroutineContext().ensureActive()
            _uiState.update { current ->
                current.copy(recovery = current.recovery?.copy(defaultAccountId = null))
            }
        }
        // Reads the state again rather than recovery, so a closeDetail during the work is
        // respected.
        reload(_uiState.value.recovery?.selectedId)
        // The recovery is cleared only after the reload succeeds, and any failure before this
        // point leaves it to be retried.
        _uiState.update { it.copy(recovery = null) }
    }

    private suspend fun reload(selectedId: String? = null) {
        val snapshot = repository.loadManagement()
        val detail = selectedId?.let { repository.loadDetail(it) }
        currentCoroutineContext().ensureActive()
        managementLoaded = true
        _uiState.update {
            it.copy(
                management = snapshot,
                detail = detail.takeIf { _ -> it.recovery?.selectedId == selectedId },
                isLoading = false,
                isDetailLoading = false,
                detailReadFailed = false,
            )
        }
    }

    /**
     * Ends every loading and working flag. Only AccountRepositoryException supplies an
     * errorReason, and a missing message becomes "Unknown error".
     */
    private fun showError(throwable: Throwable, detailFailure: Boolean = false) {
        val typed = throwable as? AccountRepositoryException
        _uiState.update {
            it.copy(
                isLoading = false,
                isDetailLoading = false,
                detailReadFailed = detailFailure,
                isWorking = false,
                errorReason = typed?.reason,
                errorMessage = throwable.message ?: "Unknown error",
            )
        }
    }
}
