/*
 * Screen state for statistics: the chosen period and offset, its date range, a custom range, the
 * loaded snapshot with a previous expense figure, and loading, error and exchange-rate flags.
 */
package com.pridavio.monaura.feature.main

import com.pridavio.monaura.core.domain.StatisticsSnapshot
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Defaults give the current week, since rangeStart is the Monday on or before today and
 * rangeEndInclusive adds six days; on a Wednesday that is Monday through Sunday, while the custom
 * range covers today and the six days before it.
 */
data class StatisticsUiState(
    val period: StatisticsPeriod = StatisticsPeriod.WEEK,
    val periodOffset: Int = 0,
    val rangeStart: LocalDate = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
    val rangeEndInclusive: LocalDate = rangeStart.plusDays(6),
    val customStart: LocalDate = LocalDate.now().minusDays(6),
    val customEndInclusive: LocalDate = LocalDate.now(),
    val snapshot: StatisticsSnapshot? = null,
    val previousExpense: BigDecimal? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val needsExchangeRates: Boolean = false,
)
