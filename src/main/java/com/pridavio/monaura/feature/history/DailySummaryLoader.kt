/*
 * Loads one transaction summary per date by clipping the current filter to that day in the given
 * zone, then writes all results to the view model's UI state at once. Days load one after another
 * within the suspend call. A failed day is left out of the map and only sets the error flag, while
 * cancellation is rethrown. The state is written only if the view model still reports this
 * generation and fingerprint as current.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistorySummary
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal class DailySummaryLoader(
    private val dates: List<LocalDate>,
    private val zoneId: ZoneId,
    private val state: TransactionHistoryUiState,
    private val viewModel: TransactionHistoryViewModel,
    private val requestGeneration: Long,
    private val fingerprint: String,
) {
    suspend fun load() {
        val summaries = mutableMapOf<LocalDate, TransactionHistorySummary>()
        var hasErrors = false
        dates.forEach { date ->
            val dayStart = date.atStartOfDay(zoneId).toInstant()
            val dayEnd = date.plusDays(1).atStartOfDay(zoneId).toInstant()
            // Takes the later start and the earlier end, so a filter starting at noon keeps noon
            // for that day, and a missing bound falls back to the day edge.
            val filter = state.filter.copy(
                startInclusive = maxOf(
                    dayStart,
                    state.filter.startInclusive ?: dayStart,
                ),
                endExclusive = minOf(
                    dayEnd,
                    state.filter.endExclusive ?: dayEnd,
                ),
            )
            try {
                summaries[date] = viewModel.repository.loadSummary(
                    filter = filter,
                    baseCurrencyCode = state.summary.currencyCode,
                )
            } catch (c: CancellationException) {
                // Rethrown so a cancelled load is not recorded as a day's error.
                throw c
            } catch (e: Exception) {
                hasErrors = true
            }
        }
        if (viewModel.isCurrent(requestGeneration, fingerprint)) {
            viewModel._uiState.update {
                it.copy(
                    dailySummaries = summaries,
                    dailySummaryError = hasErrors,
                )
            }
        }
    }
}
