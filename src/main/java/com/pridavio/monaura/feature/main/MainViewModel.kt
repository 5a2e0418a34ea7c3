/*
 * Loads a snapshot from the repository into a state flow that the UI observes, once when the view
 * model is built and again on each refresh call. Each refresh cancels the previous load, so only
 * the newest result is written. A successful load replaces the whole state. A failed load keeps
 * the last snapshot and sets an error message.
 */
package com.pridavio.monaura.feature.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.pridavio.monaura.core.domain.MainRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: MainRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private var refreshJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        // Cancel first so an older, slower load cannot overwrite a newer result.
        refreshJob?.cancel()
        // The previous snapshot stays visible while the load runs, and any old error is cleared.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        refreshJob = viewModelScope.launch {
            try {
                val snapshot = repository.loadSnapshot()
                // If this job was cancelled after loadSnapshot returned, skip the write.
                ensureActive()
                // Builds a fresh state, so errorMessage goes back to null.
                _uiState.value = MainUiState(snapshot = snapshot, isLoading = false)
            } catch (cancellation: CancellationException) {
                // Rethrow cancellation so the general catch below does not report it as an error.
                throw cancellation
            } catch (error: Exception) {
                // A job that was cancelled while its load failed writes no error.
                ensureActive()
                // An exception with no message yields an empty string, so errorMessage is still
                // non-null.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message.orEmpty()
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Lets a ViewModelProvider build the view model with the given repository.
         */
        fun factory(repository: MainRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { MainViewModel(repository) }
        }
    }
}
