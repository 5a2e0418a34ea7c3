/*
 * Keeps reminder screen state in one StateFlow and runs each repository change through a single
 * serialized runner. refresh, save, importSound, rename and deleteSound each launch a coroutine
 * that waits on a Mutex, marks the state busy, calls the repository and then reloads the snapshot.
 * A failure sets an error flag, which stays until dismissError or the next operation, while
 * cancellation passes through. Sound previews bypass the runner and are stopped when the view
 * model is cleared.
 */
package com.pridavio.monaura.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pridavio.monaura.core.domain.ReminderRepository
import com.pridavio.monaura.core.domain.ReminderSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReminderViewModel(private val repository: ReminderRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(ReminderUiState())
    val state: StateFlow<ReminderUiState> = mutableState.asStateFlow()
    private val operations = Mutex()
    init { refresh() }
    /**
     * The empty action still takes the lock and reloads the snapshot. The call is skipped while
     * busy, because the running operation reloads the snapshot if it succeeds.
     */
    fun refresh() { if (!state.value.busy) work {} }
    /**
     * onSaved runs only if the repository call returns, and it runs before the reload. If the call
     * throws, the callback is skipped and error is set.
     */
    fun save(settings: ReminderSettings, onSaved: () -> Unit = {}) = work { repository.save(settings); onSaved() }
    /**
     * The new sound id stays in state until consumeImported clears it.
     */
    fun importSound(uri: String) = work { val sound = repository.importSound(uri); mutableState.update { it.copy(importedSoundId = sound.id) } }
    fun rename(id: String, name: String, onSaved: () -> Unit = {}) = work { repository.renameSound(id, name); onSaved() }
    fun deleteSound(id: String, onDeleted: () -> Unit = {}) = work { repository.deleteSound(id); onDeleted() }
    fun consumeImported() = mutableState.update { it.copy(importedSoundId = null) }
    fun dismissError() = mutableState.update { it.copy(error = false) }
    /**
     * Runs on the caller's thread outside the lock, so a failure sets error but leaves busy
     * unchanged.
     */
    fun preview(id: String) { runCatching { repository.preview(id) }.onFailure { mutableState.update { s -> s.copy(error = true) } } }
    fun stopPreview() = repository.stopPreview()
    // Runs one operation at a time, then reloads the snapshot; busy is always cleared afterwards.
    private fun work(action: suspend () -> Unit) {
        viewModelScope.launch {
            operations.withLock {
                mutableState.update { it.copy(busy = true, error = false) }
                // The reload runs only after the action succeeds. If the load throws, error is set
                // and the old snapshot stays. Cancellation is rethrown so that it is not reported
                // as an error.
                try { action(); mutableState.update { it.copy(snapshot = repository.load()) } }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { mutableState.update { it.copy(error = true) } }
                finally { mutableState.update { it.copy(busy = false) } }
            }
        }
    }
    override fun onCleared() = repository.stopPreview()
    companion object {
        fun factory(repository: ReminderRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = ReminderViewModel(repository) as T
        }
    }
}
