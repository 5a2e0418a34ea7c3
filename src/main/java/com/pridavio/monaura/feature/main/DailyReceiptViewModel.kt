/*
 * Builds a receipt of the current local day's transactions and publishes it through uiState.
 * refresh, run once at construction, launches loadToday in viewModelScope after cancelling any
 * earlier load. loadToday pages through the history for the day, converts income and expense into
 * the rate snapshot's base currency, and returns totals with time-sorted items. A failure keeps
 * the old snapshot and sets errorMessage.
 */
package com.pridavio.monaura.feature.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.CurrencyRepository
import com.pridavio.monaura.core.domain.MissingExchangeRateException
import com.pridavio.monaura.core.domain.TransactionHistoryCursor
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.cursor
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.domain.TransactionPageDirection
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DailyReceiptViewModel(
    private val historyRepository: TransactionHistoryRepository,
    private val currencyRepository: CurrencyRepository,
    private val clock: Clock = Clock.systemDefaultZone(),
) : ViewModel() {
    private val _uiState = MutableStateFlow(DailyReceiptUiState())
    val uiState: StateFlow<DailyReceiptUiState> = _uiState.asStateFlow()
    /**
     * Only the latest load may write state; refresh cancels the previous job before starting a new
     * one.
     */
    private var loadJob: Job? = null

    init { refresh() }

    fun refresh() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runCatching { loadToday() }
                .onSuccess { _uiState.value = DailyReceiptUiState(snapshot = it, isLoading = false) }
                .onFailure {
                    // Rethrown so a load cancelled by a newer refresh or by clearing the ViewModel
                    // never shows as an error.
                    if (it is CancellationException) throw it
                    _uiState.update { s -> s.copy(isLoading = false, errorMessage = it.message.orEmpty()) }
                }
        }
    }

    private suspend fun loadToday(): DailyReceiptSnapshot {
        val now = clock.instant()
        val zone = clock.zone
        val today = now.atZone(zone).toLocalDate()
        val from = today.atStartOfDay(zone).toInstant()
        // Taking the start of the next day gives the real day length, so a daylight-saving day
        // spans 23 or 25 hours, not a fixed 24.
        val to = today.plusDays(1).atStartOfDay(zone).toInstant()
        val base = TransactionHistoryFilter(startInclusive = from, endExclusive = to)
        val rateSnapshot = currencyRepository.load()
        val items = mutableListOf<TransactionHistoryItem>()
        var income = BigDecimal.ZERO
        var expense = BigDecimal.ZERO
        var count = 0
        var cursor: TransactionHistoryCursor? = null

        while (true) {
            // Stops between pages once the load is cancelled, instead of fetching the rest of the
            // day.
            currentCoroutineContext().ensureActive()
            val direction = if (cursor == null) TransactionPageDirection.INITIAL else TransactionPageDirection.OLDER
            val page = historyRepository.loadPage(base, direction, cursor, PAGE_SIZE)
            // Counts every item, including kinds other than income and expense, which never reach
            // the totals.
            count += page.items.size
            page.items.forEach { item ->
                items += item
                if (item.kind == TransactionKind.INCOME || item.kind == TransactionKind.EXPENSE) {
                    // A missing rate is only tolerated for zero amounts
                    val converted = rateSnapshot.convert(item.amount, item.currencyCode, rateSnapshot.baseCurrency.name)
                        ?: if (item.amount.signum() != 0) throw MissingExchangeRateException(item.currencyCode) else BigDecimal.ZERO
                    if (item.kind == TransactionKind.INCOME) income += converted else expense += converted
                }
            }
            // The next page starts after the last item; a page that claims more but is empty
            // cannot supply a cursor and fails the load.
            val next = if (page.hasMore) page.items.lastOrNull()?.cursor ?: throw IllegalArgumentException("Empty incomplete receipt page") else null
            // A repeated cursor would refetch the same page forever, so it fails the load instead.
            check(next == null || next != cursor) { "Receipt cursor did not advance" }
            if (next == null) break
            cursor = next
        }
        return DailyReceiptSnapshot(now, today, zone, rateSnapshot.baseCurrency.name,
            items.sortedWith(compareBy(TransactionHistoryItem::timestamp, TransactionHistoryItem::sortKey)), income, expense, count)
    }

    companion object {
        private const val PAGE_SIZE = 100
        /**
         * Builds the ViewModel with the default system-zone clock.
         */
        fun factory(historyRepository: TransactionHistoryRepository, currencyRepository: CurrencyRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { DailyReceiptViewModel(historyRepository, currencyRepository) }
        }
    }
}
