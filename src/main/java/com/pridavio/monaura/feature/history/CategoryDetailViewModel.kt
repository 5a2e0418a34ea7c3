/*
 * Loads the detail for one category over a fixed time window from the statistics repository and
 * exposes loading, result and error flags as a StateFlow. Construction triggers the first load,
 * and each later refresh cancels the previous job and starts a new one. A generation counter tags
 * every load so that only the newest one may write state. This keeps a slower, superseded load
 * from overwriting a newer result.
 */
package com.pridavio.monaura.feature.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.MissingExchangeRateException
import com.pridavio.monaura.core.domain.StatisticsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class CategoryDetailViewModel(
    private val repository: StatisticsRepository,
    private val request: CategoryDetailRequest,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CategoryDetailUiState())
    val uiState: StateFlow<CategoryDetailUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null
    /**
     * Incremented on each refresh and captured by the launched load. Cancellation is cooperative,
     * so an old job can still reach its callbacks; comparing against this counter is what discards
     * its output.
     */
    private var loadGeneration = 0

    init {
        refresh()
    }

    fun refresh() {
        val generation = ++loadGeneration
        loadJob?.cancel()
        // The copy keeps the previous detail on screen while loading, and only clears the error
        // and exchange-rate flags.
        _uiState.update { it.copy(isLoading = true, errorMessage = null, needsExchangeRates = false) }
        loadJob = viewModelScope.launch {
            runCatching {
                repository.loadCategoryDetail(
                    request.categoryId,
                    request.kind,
                    request.startInclusive,
                    request.endExclusive,
                )
            }.onSuccess { detail ->
                // Results of a load superseded by a newer refresh are dropped
                if (generation == loadGeneration) {
                    // A null detail is reported as "missing", which is distinct from the "load"
                    // message used for thrown errors.
                    _uiState.value = CategoryDetailUiState(
                        detail = detail,
                        isLoading = false,
                        errorMessage = if (detail == null) "missing" else null,
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (generation == loadGeneration) {
                    // Failure replaces the whole state, dropping any earlier detail;
                    // needsExchangeRates is set only for MissingExchangeRateException.
                    _uiState.value = CategoryDetailUiState(
                        isLoading = false,
                        errorMessage = "load",
                        needsExchangeRates = error is MissingExchangeRateException,
                    )
                }
            }
        }
    }

    companion object {
        fun factory(
            repository: StatisticsRepository,
            request: CategoryDetailRequest,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The initializer captures the repository and request so the provider can build the
            // ViewModel with its constructor arguments.
            initializer { CategoryDetailViewModel(repository, request) }
        }
    }
}
