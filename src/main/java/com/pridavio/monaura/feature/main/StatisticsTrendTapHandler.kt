/*
 * Draws the period's income and expense trend as a bar chart whose buckets can be tapped to
 * inspect them. StatisticsTrend aggregates the snapshot's days through aggregateStatisticsTrend
 * and infers the bucket unit from the result. It then sizes one StatisticsTrendLayout from the
 * available width, and that same layout places the bars, the labels and the tap hit-testing, so
 * all three stay aligned. StatisticsTrendTapHandler turns a tap into a bucket index and writes it
 * to the selected state, which dims the other bars and shows that bucket's date and amounts below
 * the chart.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors
import com.pridavio.monaura.core.domain.StatisticsDailyPoint
import com.pridavio.monaura.core.domain.StatisticsSnapshot
import java.math.BigDecimal
import java.math.MathContext
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

private class StatisticsTrendTapHandler(
    private val density: Density,
    private val layout: StatisticsTrendLayout,
    private val points: List<StatisticsDailyPoint>,
    private val onSelected: (Int) -> Unit,
) : PointerInputEventHandler {
    /**
     * With gap 8 and width 24, center(0) is 20 and a slot is 32, so a tap at 60 dp gives (60 - 20)
     * / 32 = 1.25, which rounds to 1; taps left of the first bar or past the last are clamped to
     * the ends.
     */
    override suspend fun PointerInputScope.invoke() {
        // Maps the tap's x position (in dp) to the nearest point index.
        detectTapGestures(
            onTap = { offset ->
                val index = (((offset.x / density) - layout.center(0)) /
                    (layout.pointWidth + layout.gap))
                    .roundToInt()
                    .coerceIn(0, points.lastIndex)
                onSelected(index)
            },
        )
    }
}

/**
 * The trend of the period's days in the buckets of aggregateStatisticsTrend: expense bars grow up and
 * income bars down from the middle line, both against the largest value, with the amount axis beside
 * them and each bucket's label below. A tap selects the nearest bucket and shows its figures.
 */
@Composable
internal fun StatisticsTrend(snapshot: StatisticsSnapshot, period: StatisticsPeriod) {
    val points = remember(snapshot, period) { aggregateStatisticsTrend(snapshot.dailyPoints, period) }
    // The days come back as they are, or in buckets that start a month or a week apart.
    val bucket = when {
        // aggregateStatisticsTrend returns the same list instance when it does not group, so an
        // identity check tells daily points apart.
        points.isEmpty() || points === snapshot.dailyPoints -> ChronoUnit.DAYS
        // When the second bucket begins exactly one month after the first, labels show months;
        // otherwise they show ISO weeks.
        points[0].date.plusMonths(1) == points.getOrNull(1)?.date -> ChronoUnit.MONTHS
        else -> ChronoUnit.WEEKS
    }
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    Text(stringResource(R.string.statistics_trend), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    if (points.isEmpty()) {
        Text(stringResource(R.string.statistics_no_period_data), color = axisColor)
        // With no points there is nothing to lay out, and statisticsTrendLayout would reject a
        // count of zero.
        return
    }
    // Keyed on points, so a new aggregation clears the selection instead of keeping an index into
    // the old list.
    var selected by remember(points) { mutableStateOf<Int?>(null) }
    // Largest income or expense across all buckets, or one when none is positive, so the divisions
    // below never divide by zero.
    val maximum = statisticsTrendMaximum(points.flatMap { listOf(it.income, it.expense) })
    val gold = Gold
    val positive = MonauraSemanticColors.positiveAmount
    val density = LocalDensity.current
    val locale = Locale.getDefault()
    val description = stringResource(R.string.statistics_trend_accessibility)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The bars get the width left after the axis column's minimum width and its gap.
        val layout = statisticsTrendLayout(
            points.size,
            (maxWidth - StatisticsTrendAxis.minimumWidth - StatisticsTrendAxis.labelGap).value,
            period,
        )
        Row {
            // The amount axis: the largest value at each end (expense up, income down) and zero between.
            Column(
                Modifier.widthIn(min = StatisticsTrendAxis.minimumWidth).height(StatisticsTrendAxis.plotHeight),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                listOf(maximum, BigDecimal.ZERO, maximum).forEach {
                    Text(statisticsAxisLabel(it, locale), color = axisColor, fontSize = StatisticsTrendAxis.fontSize)
                }
            }
            Spacer(Modifier.width(StatisticsTrendAxis.labelGap))
            // Writes the tapped index into selected, which recomposes the canvas and the detail
            // column.
            val handler = remember(layout, points) { StatisticsTrendTapHandler(density, layout, points) { selected = it } }
            // The column takes the layout's full width; for MONTH each bar is a fixed 24 dp, so 31
            // days need 31 × 32 + 8 = 1000 dp and the column scrolls sideways.
            Column(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .width(layout.width.dp)
                    .semantics { contentDescription = description }
                    .pointerInput(layout, points, handler),
            ) {
                Canvas(Modifier.fillMaxWidth().height(StatisticsTrendAxis.plotHeight)) {
                    val middle = size.height / 2f
                    drawLine(axisColor, Offset(0f, middle), Offset(size.width, middle), strokeWidth = 1f)
                    points.forEachIndexed { index, point ->
                        val alpha = if (selected == null || selected == index) 1f else 0.35f
                        val x = (layout.center(index) - layout.pointWidth / 2f).dp.toPx()
                        val width = layout.pointWidth.dp.toPx()
                        // Scaling against the maximum makes the largest value fill half the plot;
                        // DECIMAL32 supplies a rounding context, without which BigDecimal.divide
                        // throws on results such as 1/3. E.g. expense 50 against a maximum of 200
                        // reaches a quarter of the plot height.
                        val expense = point.expense.divide(maximum, MathContext.DECIMAL32).toFloat() * middle
                        val income = point.income.divide(maximum, MathContext.DECIMAL32).toFloat() * middle
                        // Expense grows up from the centre line and income down from it; while a
                        // bucket is selected, every other bar is drawn at 0.35 alpha.
                        drawRect(gold, Offset(x, middle - expense), Size(width, expense), alpha)
                        drawRect(positive, Offset(x, middle), Size(width, income), alpha)
                    }
                }
                Box(Modifier.height(StatisticsTrendAxis.labelHeight)) {
                    // Each label gets a whole slot centred on its bar, starting at gap / 2 + index
                    // × slot, so neighbours meet without overlapping; with gap 8 and width 24 the
                    // third starts at 68 dp.
                    val slot = layout.pointWidth + layout.gap
                    points.forEachIndexed { index, point ->
                        Text(
                            when (bucket) {
                                ChronoUnit.MONTHS -> point.date.month.getDisplayName(TextStyle.SHORT, locale)
                                // Week buckets show the ISO week number of their start date, which
                                // need not be a Monday because buckets count whole weeks from the
                                // first day.
                                ChronoUnit.WEEKS -> stringResource(R.string.statistics_axis_week, statisticsWeekLabel(point.date).first)
                                else -> point.date.dayOfMonth.toString()
                            },
                            Modifier
                                .offset(x = (layout.center(index) - slot / 2f).dp)
                                .width(slot.dp)
                                .padding(top = StatisticsTrendAxis.labelGap),
                            color = axisColor,
                            fontSize = StatisticsTrendAxis.fontSize,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // getOrNull leaves the details hidden when nothing is selected or the index is out of range.
    selected?.let(points::getOrNull)?.let { point ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(point.date)
            Text(
                when (bucket) {
                    ChronoUnit.MONTHS -> "${point.date.month.getDisplayName(TextStyle.FULL, locale)} ${point.date.year}"
                    ChronoUnit.WEEKS ->
                        "${stringResource(R.string.statistics_axis_week, statisticsWeekLabel(point.date).first)} · $date"
                    else -> date
                },
                fontWeight = FontWeight.SemiBold,
            )
            // These are the bucket's summed income and expense, formatted in the snapshot's
            // currency.
            StatisticsLine(R.string.statistics_income, formatMoney(point.income, snapshot.currencyCode))
            StatisticsLine(R.string.statistics_expense, formatMoney(point.expense, snapshot.currencyCode))
        }
    }
}
