/*
 * Turns a budget period and its spending buckets into chart data: points pairing elapsed fraction
 * of the period with running spend, a padded axis maximum, and axis tick values.
 */
package com.pridavio.monaura.feature.budget

import com.pridavio.monaura.core.domain.BudgetRange
import com.pridavio.monaura.core.domain.BudgetTrendBucket
import java.math.BigDecimal
import java.time.Duration
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

internal fun budgetTrendPoints(range: BudgetRange, buckets: List<BudgetTrendBucket>): List<BudgetTrendCoordinate> {
    // Held at 1 ms or more, so a zero-length or reversed range cannot divide by zero.
    val totalMillis = Duration.between(range.startInclusive, range.endExclusive).toMillis().coerceAtLeast(1L)
    var spent = BigDecimal.ZERO
    // Prepends the origin; spend adds up in list order, so buckets must be sorted by time.
    return listOf(BudgetTrendCoordinate(0f, spent)) + buckets.map { bucket ->
        spent += bucket.amount
        BudgetTrendCoordinate(
            fraction = (Duration.between(range.startInclusive, bucket.endExclusive).toMillis().toDouble() / totalMillis)
                .toFloat().coerceIn(0f, 1f),
            cumulative = spent,
        )
    }
}

internal fun budgetTrendMaximum(amount: BigDecimal, spent: BigDecimal): BigDecimal =
    maxOf(amount, spent, BigDecimal.ONE) * BigDecimal("1.1")

// Picks a step of 1, 2, 2.5, 5 or 10 times a power of ten so the axis gets about three intervals.
internal fun budgetTrendTicks(maximum: BigDecimal): List<BigDecimal> {
    val raw = maximum.toDouble() / 3
    val magnitude = 10.0.pow(floor(log10(raw)))
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * magnitude >= raw }.let { BigDecimal.valueOf(it * magnitude) }
    // For example, maximum 275 gives raw 91.67, magnitude 10 and step 100, so lastIndex is 2 and
    // the ticks are 0, 100 and 200.
    val lastIndex = maximum.divideToIntegralValue(step).toInt()
    return (0..lastIndex).map { step * BigDecimal(it) }
}
