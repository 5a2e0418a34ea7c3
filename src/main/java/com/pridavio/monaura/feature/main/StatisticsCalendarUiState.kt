/*
 * Immutable screen state of the statistics calendar: the shown month and selected day, the month's
 * snapshot with its loading and error flags, the selected day's transactions with their own flags,
 * and mutation progress and failure.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.ManagedAccount
import com.pridavio.monaura.core.domain.StatisticsSnapshot
import com.pridavio.monaura.core.domain.TransactionHistoryItem
import java.time.LocalDate
import java.time.YearMonth

/**
 * Only month and selectedDate are required; by default both loading flags start true.
 */
data class StatisticsCalendarUiState(
    val month: YearMonth,
    val selectedDate: LocalDate,
    val snapshot: StatisticsSnapshot? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val needsExchangeRates: Boolean = false,
    val dayTransactions: List<TransactionHistoryItem> = emptyList(),
    /** Total transactions on the selected day. */
    val dayCount: Int = 0,
    /** Whether the selected day's transactions are still loading. */
    val dayLoading: Boolean = true,
    val hasDay: Boolean = false,
    val dayError: Boolean = false,
    val isMutating: Boolean = false,
    val mutationError: Boolean = false,
    val creditAccounts: List<ManagedAccount> = emptyList(),
)
