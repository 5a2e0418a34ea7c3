/*
 * Builds a preview copy of a widget model filled with fixed sample figures around the given date.
 * Sample Fact rows are summed per hour band, per day or per day of month. These rows are purchases
 * today and on the five prior days, plus two incomes. The branch on base.kind then picks which
 * totals the copy carries.
 */
package com.pridavio.monaura.widgets

import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.format.DateTimeFormatter

internal object WidgetSamples {
    fun model(base: WidgetModel, words: WidgetWords, date: LocalDate = LocalDate.now()): WidgetModel {
        // Zero minor units means whole amounts, so the fractional samples below are swapped for
        // whole ones and the budget step rounds to units.
        val precision = CurrencyCode.valueOf(base.currency).minorUnitScale
        // Today's purchases sum to 99.48 (99 with no minor unit), matching the keypad draft below.
        val purchaseText = if (precision == 0) listOf("8", "32", "29", "30") else listOf("8", "32", "29.48", "30")
        val purchases = purchaseText.mapIndexed { index, amount ->
            Fact(date, hour = (index + 1) * 4, expense = BigDecimal(amount))
        } + (1..5).map { day ->
            Fact(date.minusDays(day.toLong()), hour = 12, expense = BigDecimal.valueOf(day * 28L))
        }
        val facts = purchases + listOf(
            Fact(date.minusDays(2), hour = 0, income = BigDecimal(3_200)),
            Fact(date, hour = 0, income = BigDecimal(120)),
        )
        val today = facts.filter { it.date == date }
        // Rows dated in the prior month, as happens on the 1st to 5th, match no day here and drop
        // out of the calendar totals.
        val days = (1..date.lengthOfMonth()).map { day ->
            val current = date.withDayOfMonth(day)
            val rows = facts.filter { it.date == current }
            WidgetDay(
                date = current,
                income = rows.fold(BigDecimal.ZERO) { total, row -> total + row.income },
                expense = rows.fold(BigDecimal.ZERO) { total, row -> total + row.expense },
            )
        }
        val monthRange = "${date.monthValue}/1–${date.monthValue}/${date.lengthOfMonth()}"
        return when (base.kind) {
            // Bands are hour / 4, labelled "00" to "20"; only expense is summed, so today's
            // midnight income shows in no band.
            WidgetKind.SUMMARY -> base.copy(
                date = date,
                title = words.text("today"),
                range = date.toString(),
                income = today.fold(BigDecimal.ZERO) { total, row -> total + row.income },
                expense = today.fold(BigDecimal.ZERO) { total, row -> total + row.expense },
                points = (0..5).map { interval ->
                    "%02d".format(interval * 4) to
                        today.filter { it.hour / 4 == interval }.fold(BigDecimal.ZERO) { total, row -> total + row.expense }
                },
            )
            WidgetKind.BUDGET -> {
                val spent = BigDecimal(3_280)
                // dayOfMonth is at least 1, so elapsed is never zero. On the 20th, step is 656 and
                // the points fall on days 1, 4, 8, 12, 16 and 20 (point * 19 / 5 + 1). The last
                // point is exactly spent, so rounding in step cannot leave it short.
                val elapsed = minOf(5, date.dayOfMonth)
                val step = spent.divide(BigDecimal.valueOf(elapsed.toLong()), precision, RoundingMode.HALF_EVEN)
                // daysLeft counts today, so it is at least 1: on the 20th of a 30-day month it is
                // 11, and daily is 1720 / 11 at scale 8.
                base.copy(
                    date = date,
                    title = words.text("livingExpenses"),
                    range = monthRange,
                    expense = spent,
                    limit = BigDecimal(5_000),
                    daysLeft = (date.lengthOfMonth() - date.dayOfMonth + 1).toLong(),
                    daily = BigDecimal(5_000).subtract(spent).divide(
                        BigDecimal.valueOf((date.lengthOfMonth() - date.dayOfMonth + 1).toLong()),
                        8,
                        RoundingMode.HALF_EVEN,
                    ),
                    points = (0..elapsed).map { point ->
                        val day = if (point == 0) 1 else ((point * (date.dayOfMonth - 1)) / elapsed) + 1
                        "${date.monthValue}/$day" to if (point == elapsed) spent else step * BigDecimal.valueOf(point.toLong())
                    },
                )
            }
            WidgetKind.CALENDAR -> base.copy(
                date = date,
                title = date.format(DateTimeFormatter.ofPattern("yyyy MMM")),
                income = days.fold(BigDecimal.ZERO) { total, row -> total + row.income },
                expense = days.fold(BigDecimal.ZERO) { total, row -> total + row.expense },
                days = days,
            )
            WidgetKind.KEYPAD -> base.copy(
                date = date,
                draft = WidgetDraft(amount = if (precision == 0) "99" else "99.48", currency = base.currency),
                categoryName = words.text("category"),
                accountName = words.text("account"),
            )
        }
    }

    private data class Fact(
        val date: LocalDate,
        val hour: Int,
        val income: BigDecimal = BigDecimal.ZERO,
        val expense: BigDecimal = BigDecimal.ZERO,
    )
}
