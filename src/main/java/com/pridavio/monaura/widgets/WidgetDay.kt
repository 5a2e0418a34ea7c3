package com.pridavio.monaura.widgets

import java.math.BigDecimal
import java.time.LocalDate

/** Income and expense totals for one calendar date. */
data class WidgetDay(
    val date: LocalDate,
    val income: BigDecimal = BigDecimal.ZERO,
    val expense: BigDecimal = BigDecimal.ZERO,
)
