package com.pridavio.monaura.feature.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Card with the recorded-date grid and summaries; at large font scales the
// header and summaries stack vertically instead of sharing a row.
@Composable
private fun RecordingRhythm(stats: ProfileStats) {
    // At 1.5x font scale and above, header and summaries stack instead of sharing a row; at 1.3x
    // they still share one. Both branches must keep the same texts and styles.
    val largeFont = LocalDensity.current.fontScale >= 1.5f
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(27.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, darkOutline)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            if (largeFont) {
                Column {
                    Text(
                        text = stringResource(R.string.main_recording_rhythm),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    )
                    // Locale.ROOT keeps the uppercasing independent of device locale rules, such
                    // as the Turkish dotted and dotless i.
                    Text(
                        text = stringResource(R.string.main_past_year).uppercase(Locale.ROOT),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        lineHeight = 12.sp
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.main_recording_rhythm),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    )
                    // The weighted spacer takes all leftover width, pinning the past-year label to
                    // the right edge. If the title grows too wide, this row can squeeze the label,
                    // which is why large fonts use the column branch.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.main_past_year).uppercase(Locale.ROOT),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        lineHeight = 12.sp
                    )
                }
            }

            // These 10dp gaps around the grid apply in both layouts, so only the header and
            // summary arrangement changes with font scale.
            Spacer(Modifier.height(10.dp))
            RecordingGrid(recordedDates = stats.recordedDates, referenceDate = stats.referenceDate)
            Spacer(Modifier.height(10.dp))
            if (largeFont) {
                // Stacked summaries have no spacer between them, so spacedBy supplies the 12dp
                // gap.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    RhythmSummary(
                        label = stringResource(com.pridavio.monaura.core.designsystem.R.string.accounting_month_natural),
                        value = stringResource(R.string.main_days_value, stats.currentMonthDays)
                    )
                    RhythmSummary(
                        label = stringResource(R.string.main_longest_streak),
                        value = stringResource(R.string.main_days_value, stats.longestStreak)
                    )
                }
            } else {
                Row {
                    RhythmSummary(
                        label = stringResource(com.pridavio.monaura.core.designsystem.R.string.accounting_month_natural),
                        value = stringResource(R.string.main_days_value, stats.currentMonthDays)
                    )
                    // Same trick as the header: the first summary stays at the start and the
                    // second is pushed to the end.
                    Spacer(Modifier.weight(1f))
                    RhythmSummary(
                        label = stringResource(R.string.main_longest_streak),
                        value = stringResource(R.string.main_days_value, stats.longestStreak)
                    )
                }
            }
        }
    }
}
