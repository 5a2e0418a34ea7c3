/*
 * Pairs one calendar date with that day's income and expense amounts.
 */
package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.LocalDate

data class StatisticsDailyPoint(
    val date: LocalDate,
    val income: BigDecimal,
    val expense: BigDecimal
)
