package com.pridavio.monaura.core.domain

import java.math.BigDecimal
import java.time.Instant

/**
 * Amount for one period of a budget's trend.
 *
 * The interval is half-open: [startInclusive] is included, [endExclusive] is not.
 */
data class BudgetTrendBucket(
    val startInclusive: Instant,
    val endExclusive: Instant,
    val amount: BigDecimal,
)
