package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.domain.MainSnapshot
import java.time.LocalDate

@Composable
private fun ProfileMetric(
    value: Int,
    label: String,
    expanded: Boolean,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    // A highlighted metric gets the tonal card and gold for both value and icon. Otherwise the
    // icon is dimmed to 45% alpha.
    ElevatedGlassCard(modifier = modifier, tonal = highlighted) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The value is shown as a raw integer, with no grouping or unit.
                Text(
                    text = value.toString(),
                    color = if (highlighted) getGold() else MaterialTheme.colorScheme.onSurface,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                )
                // The weighted spacer takes the row's leftover width, so the icon sits at the far
                // end from the value.
                Spacer(Modifier.weight(1f))
                // The icon is decorative and has no content description. Screen readers get the
                // meaning from the value and label text.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = if (highlighted) getGold() else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.48f),
                fontSize = 11.sp,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                // Collapsed metrics clip the label to two lines.
                maxLines = if (expanded) Int.MAX_VALUE else 2,
            )
        }
    }
}

private data class ProfileStats(
    val referenceDate: LocalDate,
    val recordedDayCount: Int,
    val currentMonthDays: Int,
    val longestStreak: Int,
    val recordedDates: List<LocalDate>,
)

/**
 * This is a field-for-field mapping from the snapshot. It computes nothing, so every value arrives
 * exactly as the snapshot holds it.
 */
private fun MainSnapshot.profileStats(): ProfileStats = ProfileStats(
    referenceDate = profileReferenceDate,
    recordedDayCount = profileRecordedDayCount,
    currentMonthDays = profileCurrentMonthDays,
    longestStreak = profileLongestStreak,
    recordedDates = profileRecordedDates,
)
