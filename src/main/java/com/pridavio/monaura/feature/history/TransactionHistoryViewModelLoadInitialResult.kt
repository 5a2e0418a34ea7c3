/*
 * Loads the history screen's starting data by fetching options and the first page concurrently,
 * then the summary once the options are known.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.domain.TransactionHistoryOptions
import com.pridavio.monaura.core.domain.TransactionHistoryPage
import com.pridavio.monaura.core.domain.TransactionHistorySummary
import com.pridavio.monaura.core.domain.TransactionPageDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun TransactionHistoryViewModel.loadInitialResult(
    scope: CoroutineScope,
    filter: TransactionHistoryFilter,
): Triple<TransactionHistoryOptions, TransactionHistoryPage, TransactionHistorySummary> {
    val optionsDeferred = scope.async { repository.loadOptions() }
    // Started before either await, so this page request runs alongside the options request in the
    // same scope.
    val pageDeferred = scope.async { repository.loadPage(filter, TransactionPageDirection.INITIAL, null, 50) }
    val options = optionsDeferred.await()
    val page = pageDeferred.await()
    // The summary needs the base currency from the loaded options.
    val summary = scope.async { repository.loadSummary(filter, options.baseCurrencyCode) }.await()
    // Callers read the results positionally as options, page and summary.
    return Triple(options, page, summary)
}
