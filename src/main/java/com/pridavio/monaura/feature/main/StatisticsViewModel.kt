/*
 * Holds the statistics screen state and reloads the data whenever the selected period, offset,
 * custom range or accounting-month start day changes. Each setter edits `_uiState` and then calls
 * `refresh`. `refresh` turns the state into a date range with `statisticsPeriodRange`, cancels any
 * running load and launches a coroutine. That coroutine fetches a snapshot first and then the
 * previous period's expense for comparison. The `loadGeneration` counter and the requested period
 * and offset let late results from older requests be dropped. `loadedScope` lets a reload of the
 * same range keep the current snapshot visible.
 */
package com.pridavio.monaura.feature.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pridavio.monaura.core.domain.AccountingMonth
import com.pridavio.monaura.core.domain.MissingExchangeRateException
import com.pridavio.monaura.core.domain.StatisticsRepository
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class StatisticsViewModel(
    private val repository: StatisticsRepository,
    private val zone: ZoneId? = null,
) : ViewModel() {
    /** Falls back to the system default zone when [zone] is not given. */
    private val reportingZone: ZoneId get() = zone ?: ZoneId.systemDefault()
    /**
     * This getter is re-evaluated on every access, so later refreshes follow the current date;
     * `initialWeekStart` is fixed when the object is built.
     */
    private val today get() = LocalDate.now(reportingZone)
    private val initialWeekStart =
        today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    /**
     * These range fields are only seed values, because the `refresh` in `init` overwrites
     * `rangeStart` and `rangeEndInclusive` straight away.
     */
    private val _uiState =
        MutableStateFlow(
            StatisticsUiState(
                rangeStart = initialWeekStart,
                rangeEndInclusive = initialWeekStart.plusDays(6),
                customStart = today.minusDays(6),
                customEndInclusive = today,
            ),
        )
    val uiState: StateFlow<StatisticsUiState> = _uiState.asStateFlow()
    /**
     * Always holds a value returned by `AccountingMonth.validDay`; it starts at 1.
     */
    private var monthStartDay = 1
    private var loadJob: Job? = null
    /**
     * Each `refresh` increments this counter, and a coroutine applies its results only while its
     * captured generation still equals it.
     */
    private var loadGeneration = 0
    /**
     * Start, exclusive end and zone id of the last requested load, compared in `refresh` to decide
     * whether the shown snapshot is kept.
     */
    private var loadedScope: Triple<LocalDate, LocalDate, String>? = null

    init {
        refresh()
    }

    fun setAccountingMonthStartDay(day: Int) {
        val newValue = AccountingMonth.validDay(day)
        if (newValue == monthStartDay) return
        val state = _uiState.value
        // At offset 0 nothing is remapped, so the view stays on the current accounting month under
        // the new start day.
        if (state.period == StatisticsPeriod.MONTH && state.periodOffset != 0) {
            // Keep the same calendar month visible after the start day changes.
            val visibleMonth =
                YearMonth.from(AccountingMonth.range(today, monthStartDay, state.periodOffset).first)
            val currentMonth =
                YearMonth.from(
                    AccountingMonth.range(today, newValue).first,
                )
            // For example, if the visible range starts in March and the current range under the
            // new day starts in May, the offset becomes -2.
            val newOffset =
                ChronoUnit.MONTHS.between(currentMonth, visibleMonth).toInt()
            _uiState.update { it.copy(periodOffset = newOffset) }
        }
        monthStartDay = newValue
        // Passing true clears the snapshot even when the recomputed range equals `loadedScope`.
        refresh(invalidateSnapshot = true)
    }

    fun setPeriod(period: StatisticsPeriod) {
        // Choosing the period already shown does nothing; switching always returns to offset 0.
        if (_uiState.value.period == period) return
        _uiState.update { it.copy(period = period, periodOffset = 0) }
        refresh()
    }

    fun movePeriod(delta: Int) {
        // A custom range has no offset to move, so the call is ignored.
        if (delta == 0 || _uiState.value.period == StatisticsPeriod.CUSTOM) return
        _uiState.update { it.copy(periodOffset = it.periodOffset + delta) }
        refresh()
    }

    fun setCustomRange(
        startEpochMillis: Long,
        endEpochMillis: Long,
    ) {
        // The millisecond values are read as UTC, so a value at UTC midnight maps to that calendar
        // day whatever the reporting zone is.
        val start =
            Instant.ofEpochMilli(startEpochMillis).atZone(ZoneOffset.UTC).toLocalDate()
        val end = Instant.ofEpochMilli(endEpochMillis).atZone(ZoneOffset.UTC).toLocalDate()
        // A reversed range is ignored, while equal dates give a one-day range.
        if (end < start) return
        _uiState.update {
            it.copy(
                period = StatisticsPeriod.CUSTOM,
                periodOffset = 0,
                customStart = start,
                customEndInclusive = end,
            )
        }
        refresh()
    }

    fun refresh(invalidateSnapshot: Boolean = false) {
        // The zone is captured once, so both queries in the coroutine use the same zone.
        val reportingZone = this.reportingZone
        val requestedState = _uiState.value
        val requestedPeriod = requestedState.period
        val requestedOffset = requestedState.periodOffset
        // The range is half-open: `start` is included and `endExclusive` is not.
        val (start, endExclusive) =
            statisticsPeriodRange(
                requestedState.period,
                requestedState.periodOffset,
                requestedState.customStart,
                requestedState.customEndInclusive,
                today,
                monthStartDay,
            )
        val generation = loadGeneration + 1
        loadGeneration = generation
        loadJob?.cancel()
        val scope = Triple(start, endExclusive, reportingZone.id)
        // Reloading the same range and zone keeps the old snapshot on screen while loading; any
        // other range clears it.
        val keepCurrentSnapshot = !invalidateSnapshot && scope == loadedScope
        loadedScope = scope
        _uiState.update {
            it.copy(
                rangeStart = start,
                rangeEndInclusive = endExclusive.minusDays(1),
                snapshot = if (keepCurrentSnapshot) it.snapshot else null,
                previousExpense = if (keepCurrentSnapshot) it.previousExpense else null,
                isLoading = true,
                errorMessage = null,
                needsExchangeRates = false,
            )
        }
        loadJob =
            viewModelScope.launch {
                // `runCatching` also catches cancellation, which is why `onFailure` rethrows it.
                runCatching {
                    repository.loadSnapshot(
                        start.atStartOfDay(reportingZone).toInstant(),
                        endExclusive.atStartOfDay(reportingZone).toInstant(),
                        reportingZone.id,
                    )
                }.onSuccess { snapshot ->
                    _uiState.update { current ->
                        if (generation != loadGeneration || current.period != requestedPeriod || current.periodOffset != requestedOffset) {
                            current
                        } else {
                            current.copy(
                                snapshot = snapshot,
                                previousExpense = null,
                                isLoading = false,
                                errorMessage = null,
                                needsExchangeRates = false,
                            )
                        }
                    }
                    // A newer request has started, so the comparison query is skipped.
                    if (generation != loadGeneration) return@launch
                    // The previous range runs from `previousStart` up to `start`. For a custom
                    // range covering the 10th to the 16th, `endExclusive` is the 17th, the length
                    // is 7 days and `previousStart` is the 3rd.
                    val previousStart =
                        when (requestedPeriod) {
                            StatisticsPeriod.WEEK -> start.minusWeeks(1)
                            StatisticsPeriod.MONTH ->
                                AccountingMonth.range(start, monthStartDay, -1).first
                            StatisticsPeriod.YEAR -> start.minusYears(1)
                            StatisticsPeriod.CUSTOM ->
                                start.minusDays(ChronoUnit.DAYS.between(start, endExclusive))
                        }
                    val previousExpense =
                        try {
                            // Passing the snapshot's currency code makes the comparison use the
                            // same currency as the snapshot.
                            repository.loadPreviousExpense(
                                previousStart.atStartOfDay(reportingZone).toInstant(),
                                start.atStartOfDay(reportingZone).toInstant(),
                                reportingZone.id,
                                snapshot.currencyCode,
                            )
                        } catch (e: Exception) {
                            // A failed comparison only leaves `previousExpense` null; cancellation
                            // is rethrown so the job stops.
                            if (e is CancellationException) throw e
                            null
                        }
                    if (generation == loadGeneration) {
                        _uiState.update { current ->
                            current.copy(previousExpense = previousExpense)
                        }
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    _uiState.update { current ->
                        if (generation != loadGeneration || current.period != requestedPeriod || current.periodOffset != requestedOffset) {
                            current
                        } else {
                            // Only a missing exchange rate clears the snapshot and sets
                            // `needsExchangeRates`; any other error keeps whatever snapshot was
                            // shown.
                            val missingRate = error is MissingExchangeRateException
                            current.copy(
                                isLoading = false,
                                snapshot = if (missingRate) null else current.snapshot,
                                errorMessage = error.message.orEmpty(),
                                needsExchangeRates = missingRate,
                            )
                        }
                    }
                }
            }
    }

    companion object {
        /**
         * No zone is passed here, so `reportingZone` uses the system default each time it is read.
         */
        fun factory(repository: StatisticsRepository): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { StatisticsViewModel(repository) }
            }
    }
}
