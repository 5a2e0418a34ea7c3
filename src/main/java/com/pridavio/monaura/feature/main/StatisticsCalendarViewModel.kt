/*
 * Drives a month statistics calendar plus a preview of the selected day's transactions, publishing
 * everything through one StateFlow of StatisticsCalendarUiState. refresh starts both the day load
 * and the month snapshot load. Changing month resets the selected date to the month's first day
 * and refreshes, while selecting a day reloads only the day part. Each load records a generation
 * number and writes its result only if no newer load of the same kind began since. Deletions run
 * through mutate, which refreshes on success, and status changes go to
 * TransactionSettlementPresenter with refresh as its callback.
 */
package com.pridavio.monaura.feature.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.domain.MissingExchangeRateException
import com.pridavio.monaura.core.domain.StatisticsRepository
import com.pridavio.monaura.core.domain.TransactionContextActionPolicy
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import com.pridavio.monaura.core.domain.TransactionHistoryRepository
import com.pridavio.monaura.core.model.TransactionStatus
import com.pridavio.monaura.feature.history.TransactionSettlementPresenter
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatisticsCalendarViewModel(
    private val repository: StatisticsRepository,
    private val historyRepository: TransactionHistoryRepository,
    private val accountRepository: AccountRepository,
    private val zone: ZoneId = ZoneId.systemDefault(),
    initialDate: LocalDate? = null,
) : ViewModel() {
    /**
     * Month and selected date both start from initialDate, or from today in zone when it is null,
     * so the selected day starts inside the shown month.
     */
    private val _uiState = MutableStateFlow(
        StatisticsCalendarUiState(
            month = YearMonth.from(initialDate ?: LocalDate.now(zone)),
            selectedDate = initialDate ?: LocalDate.now(zone),
        )
    )
    val uiState: StateFlow<StatisticsCalendarUiState> = _uiState.asStateFlow()
    /**
     * Only the month snapshot load is tracked here; day loads are never cancelled and rely on
     * dayGeneration instead.
     */
    private var loadJob: Job? = null

    // Generation counters let results of superseded loads be discarded.
    private var loadGeneration = 0
    private var dayGeneration = 0
    /**
     * Set only after a day load succeeds, so after a failed load of a new day, retrying that day
     * clears the panel again.
     */
    private var loadedDay: LocalDate? = null

    /**
     * Construction immediately loads both the month snapshot and the selected day.
     */
    init {
        refresh()
    }

    fun moveMonth(delta: Int) {
        // plusMonths rolls years over, e.g. January 2024 with delta -1 becomes December 2023.
        if (delta == 0) return
        selectMonth(_uiState.value.month.plusMonths(delta.toLong()))
    }

    fun selectMonth(month: YearMonth) {
        _uiState.update {
            // The snapshot survives only when the same month is chosen again; otherwise it is
            // cleared so the previous month's figures are not shown. The selected date is reset to
            // day 1 in both cases.
            it.copy(month = month, selectedDate = month.atDay(1), snapshot = it.snapshot.takeIf { snapshot -> it.month == month })
        }
        refresh()
    }

    fun selectDay(date: LocalDate) {
        // Dates outside the displayed month are ignored.
        if (YearMonth.from(date) != _uiState.value.month) return
        _uiState.update { it.copy(selectedDate = date) }
        loadSelectedDay()
    }

    fun loadSelectedDay() {
        val day = _uiState.value.selectedDate
        // Incrementing before launching makes any earlier, still-running day load stale, even if
        // it finishes later.
        val generation = ++dayGeneration
        val dayChanged = loadedDay != day
        // Keep the previous day's content visible only while reloading the same day.
        _uiState.update {
            it.copy(
                dayTransactions = if (dayChanged) emptyList() else it.dayTransactions,
                dayCount = if (dayChanged) 0 else it.dayCount,
                hasDay = if (dayChanged) false else it.hasDay,
                creditAccounts = if (dayChanged) emptyList() else it.creditAccounts,
                dayLoading = true,
                dayError = false,
            )
        }
        viewModelScope.launch {
            try {
                // Half-open range covering one local day in zone; both bounds come from
                // atStartOfDay, so a daylight-saving day spans 23 or 25 hours.
                val filter = TransactionHistoryFilter(
                    startInclusive = day.atStartOfDay(zone).toInstant(),
                    endExclusive = day.plusDays(1).atStartOfDay(zone).toInstant(),
                )
                // The page holds at most three items, while count is the full number of
                // transactions in the day.
                val page = historyRepository.loadPage(filter, limit = 3)
                val count = historyRepository.loadCount(filter).toInt()
                // Keeps only non-archived credit accounts.
                val accounts = accountRepository.loadManagement().accounts
                    .filterNot { account -> account.isArchived }
                    .filter { account -> account.type == ManagedAccountType.CREDIT }
                if (generation == dayGeneration) {
                    loadedDay = day
                    _uiState.update {
                        it.copy(
                            dayTransactions = page.items,
                            dayCount = count,
                            hasDay = true,
                            creditAccounts = accounts,
                            dayLoading = false,
                        )
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a day error.
                throw exception
            } catch (exception: Exception) {
                if (generation == dayGeneration) {
                    _uiState.update { it.copy(dayLoading = false, dayError = true) }
                }
            }
        }
    }

    fun refresh() {
        // The day load starts first and is not affected by the loadJob cancellation below.
        loadSelectedDay()
        val month = _uiState.value.month
        val generation = ++loadGeneration
        // Cancelling stops the old request, and the generation check still drops any result it
        // already produced.
        loadJob?.cancel()
        val start = month.atDay(1).atStartOfDay(zone).toInstant()
        // End is exclusive: for February 2024 the range runs from 1 February 00:00 to 1 March
        // 00:00 in zone.
        val end = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant()
        // A previous snapshot stays visible during loading only if it covers exactly the same
        // range.
        _uiState.update {
            it.copy(
                isLoading = true,
                errorMessage = null,
                needsExchangeRates = false,
                snapshot = it.snapshot.takeIf { snapshot ->
                    snapshot != null && snapshot.startInclusive == start && snapshot.endExclusive == end
                },
            )
        }
        loadJob = viewModelScope.launch {
            // runCatching also catches cancellation, which is why onFailure rethrows
            // CancellationException.
            runCatching { repository.loadSnapshot(start, end, zone.id) }
                .onSuccess { snapshot ->
                    _uiState.update {
                        // Results are dropped if a newer refresh started or the displayed month
                        // changed meanwhile.
                        if (generation != loadGeneration || it.month != month) it
                        else it.copy(
                            snapshot = snapshot,
                            isLoading = false,
                            errorMessage = null,
                            needsExchangeRates = false,
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _uiState.update {
                        if (generation != loadGeneration || it.month != month) it
                        else it.copy(
                            isLoading = false,
                            snapshot = if (error is MissingExchangeRateException) null else it.snapshot,
                            errorMessage = error.message.orEmpty(),
                            needsExchangeRates = error is MissingExchangeRateException,
                        )
                    }
                }
        }
    }

    fun dismissMutationError() = _uiState.update { it.copy(mutationError = false) }

    /**
     * Marks the item deleted through setDeleted rather than calling a separate removal method.
     */
    fun delete(item: TransactionHistoryItem) = mutate { historyRepository.setDeleted(item.id, true) }

    fun updateStatus(item: TransactionHistoryItem, status: TransactionStatus) {
        // Transitions rejected by the policy are ignored without any error state.
        if (!TransactionContextActionPolicy.canTransitionStatus(item.kind, item.status, status)) return
        TransactionSettlementPresenter.request(item.id, status) { refresh() }
    }

    private fun mutate(action: suspend () -> Unit) {
        // A second mutation requested while one is running is dropped, not queued.
        if (_uiState.value.isMutating) return
        _uiState.update { it.copy(isMutating = true, mutationError = false) }
        viewModelScope.launch {
            try {
                action()
                _uiState.update { it.copy(isMutating = false) }
                // A successful mutation reloads both the month snapshot and the selected day.
                refresh()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _uiState.update { it.copy(isMutating = false, mutationError = true) }
            }
        }
    }

    companion object {
        /**
         * The built view model uses the default zone, ZoneId.systemDefault().
         */
        fun factory(
            repository: StatisticsRepository,
            historyRepository: TransactionHistoryRepository,
            accountRepository: AccountRepository,
            initialDate: LocalDate? = null,
        ): ViewModelProvider.Factory =
            InitializerViewModelFactoryBuilder()
                .apply {
                    addInitializer(StatisticsCalendarViewModel::class) {
                        StatisticsCalendarViewModel(
                            repository = repository,
                            historyRepository = historyRepository,
                            accountRepository = accountRepository,
                            initialDate = initialDate,
                        )
                    }
                }
                .build()
    }
}
