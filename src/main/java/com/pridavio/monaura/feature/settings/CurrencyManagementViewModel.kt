/*
 * Holds the currency settings screen state in one StateFlow, fills it from the repository at
 * construction, and replaces it with a fresh Ready state after each successful repository call.
 * Rate refresh runs in viewModelScope and shows Refreshing first, while manual rate and base
 * currency changes call the repository on the caller's thread. A failure keeps the current
 * snapshot, switches the status to Failed, and dismissMessage returns it to Ready. Callers get
 * their onChanged callback only after a success.
 */
package com.pridavio.monaura.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.model.CurrencyCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * Loads and updates the currency settings: base currency, manual rates and refreshed rates.
 */
class CurrencyManagementViewModel(
    private val repository: CurrencyRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CurrencyUiState())
    val uiState: StateFlow<CurrencyUiState> = _uiState.asStateFlow()

    init {
        // The repository is read synchronously during construction, so collectors first see this
        // Ready state, and an exception from load propagates out of the constructor.
        _uiState.value = CurrencyUiState(repository.load(), CurrencyScreenStatus.Ready)
    }

    fun refreshRates(onChanged: () -> Unit) {
        viewModelScope.launch {
            // Clearing providerName keeps the name from an earlier refresh off the screen while
            // this one runs.
            _uiState.update { it.copy(status = CurrencyScreenStatus.Refreshing, providerName = null) }
            runCatching { repository.refreshRates() }
                .onSuccess { result ->
                    _uiState.value = CurrencyUiState(result.snapshot, CurrencyScreenStatus.Ready, result.providerName)
                    onChanged()
                }
                .onFailure(::showFailure)
        }
    }

    fun saveManualRate(currency: CurrencyCode, rate: BigDecimal, onChanged: () -> Unit) {
        runCatching { repository.setManualRate(currency, rate) }
            .onSuccess { snapshot ->
                _uiState.value = CurrencyUiState(snapshot, CurrencyScreenStatus.Ready)
                onChanged()
            }
            .onFailure(::showFailure)
    }

    fun changeBaseCurrency(currency: CurrencyCode, onChanged: () -> Unit) {
        runCatching { repository.setBaseCurrency(currency) }
            .onSuccess { snapshot ->
                _uiState.value = CurrencyUiState(snapshot, CurrencyScreenStatus.Ready)
                onChanged()
            }
            .onFailure(::showFailure)
    }

    fun dismissMessage() {
        _uiState.update { it.copy(status = CurrencyScreenStatus.Ready, providerName = null) }
    }

    /**
     * An exception with no message yields Failed with an empty string.
     */
    private fun showFailure(error: Throwable) {
        _uiState.update {
            it.copy(status = CurrencyScreenStatus.Failed(error.message.orEmpty()), providerName = null)
        }
    }

    companion object {
        fun factory(repository: CurrencyRepository): ViewModelProvider.Factory =
            viewModelFactory { initializer { CurrencyManagementViewModel(repository) } }
    }
}
