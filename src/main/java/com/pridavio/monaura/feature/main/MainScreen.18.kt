package com.pridavio.monaura.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.domain.profileRecordingWindowStart
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@Composable
private fun RecordingGrid(
    recordedDates: Set<LocalDate>,
    today: LocalDate,
) {
    val locale = Locale.getDefault()
    val startDate = profileRecordingWindowStart(today, locale)
    // +1 so the week containing today is included
    val spannedWeeks = ChronoUnit.WEEKS.between(startDate, today).toInt() + 1
    val monthFormatter = remember(locale) { DateTimeFormatter.ofPattern("MMM", locale) }
    val weekdayFormatter = remember(locale) { DateTimeFormatter.ofPattern("EEE", locale) }

    val cellSize = 12.dp
    val gap = 3.dp
    val headerHeight = 16.dp
    val cellShape = RoundedCornerShape(2.dp)

    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    // On a dark background (luminance below 0.5), empty cells use a higher alpha so they stay
    // visible.
    val emptyColor = if (MaterialTheme.colorScheme.background.luminanceCompat() < 0.5f) {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.11f)
    } else {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    }
    val futurePlaceholder = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.025f)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Weekday labels align with the grid rows.
        Column(
            modifier = Modifier.width(34.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header spacer plus the column's gap spacing mirror the grid's header and
            // Spacer(gap), so row 0 lines up with the first cell row.
            Spacer(Modifier.height(headerHeight))
            for (dow in 0 until 7) {
                val rowDate = startDate.plusDays(dow.toLong())
                // Only ISO Monday, Wednesday and Friday are labelled, whatever the locale's first
                // day of the week.
                val showLabel = rowDate.dayOfWeek.value in listOf(1, 3, 5)
                Box(
                    modifier = Modifier.height(cellSize),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (showLabel) {
                        Text(
                            text = weekdayFormatter.format(rowDate),
                            color = labelColor,
                            fontSize = 10.sp,
                            lineHeight = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // Starting the scroll state at Int.MAX_VALUE leaves it clamped to the maximum offset, so
        // the grid opens scrolled to the newest weeks, where today is.
        Column(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState(Int.MAX_VALUE)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val cellWithGap = cellSize + gap
            // The extra 20dp leaves room for a label that starts at the last week column.
            Box(
                modifier = Modifier
                    .width(spannedWeeks * cellWithGap + 20.dp)
                    .height(headerHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                for (week in 0 until spannedWeeks) {
                    val weekStart = startDate.plusWeeks(week.toLong())
                    // Jan 31 plus one month clamps to Feb 28 or 29, and withDayOfMonth(1) then
                    // gives Feb 1, so the clamping does no harm.
                    val nextMonth = weekStart.plusMonths(1).withDayOfMonth(1)
                    // A week gets a month label if a 1st falls in its seven days. For example, a
                    // week starting Jan 29 holds Feb 1 (before Feb 5), so it is labelled "Feb".
                    val monthBoundaryInWeek = when {
                        weekStart.dayOfMonth == 1 -> weekStart
                        nextMonth < weekStart.plusDays(7) -> nextMonth
                        else -> null
                    }
                    if (monthBoundaryInWeek != null) {
                        // Matches the grid's column x, because columns are cellSize wide and
                        // spaced by gap. Week 4 sits at 4 × 15dp = 60dp.
                        val xOffset = week * cellWithGap
                        Text(
                            text = monthFormatter.format(monthBoundaryInWeek),
                            modifier = Modifier.offset(x = xOffset),
                            color = labelColor,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            Spacer(Modifier.height(gap))
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                for (week in 0 until spannedWeeks) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(gap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (dow in 0 until 7) {
                            // Uses the same startDate-plus-days offsets as the label column, so
                            // each row's weekday matches its label whatever weekday startDate
                            // falls on.
                            val cellDate = startDate.plusDays((week * 7 + dow).toLong())
                            val cellColor = when {
                                // Future dates are checked first, so cells after today in the last
                                // column never show as recorded, even if the set holds them.
                                cellDate.isAfter(today) -> futurePlaceholder
                                cellDate in recordedDates -> getGold()
                                else -> emptyColor
                            }
                            Box(
                                modifier = Modifier
                                    .size(cellSize)
                                    .background(cellColor, cellShape),
                            )
                        }
                    }
                }
            }
        }
    }
}
