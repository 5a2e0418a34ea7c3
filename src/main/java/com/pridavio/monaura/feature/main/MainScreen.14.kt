package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.contentClickable
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Bookkeeping summary at the top of the main screen: day count, then either a
// prompt to record the first transaction or the date of the first record.
@Composable
private fun BookkeepingHero(
    days: Int,
    transactionCount: Int,
    firstRecord: Instant?,
    onAddTransaction: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.main_bookkeeping_days).uppercase(),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.48f),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp,
            lineHeight = 12.sp,
        )
        Text(
            text = days.toString(),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = when {
                // Font scale of 1.5 or more gets 42sp instead of 44sp, while the line height stays
                // 50sp.
                LocalDensity.current.fontScale >= 1.5f -> 42.sp
                else -> 44.sp
            },
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-1.2).sp,
            lineHeight = 50.sp,
        )
        // A count of zero shows the prompt even if firstRecord is set. A nonzero count with a null
        // firstRecord shows no third line.
        if (transactionCount == 0) {
            // The height comes before the click modifier and the padding after it, so the whole
            // 44dp row takes taps and the 14dp only moves the text down inside it.
            Text(
                text = "+  " + stringResource(R.string.main_record_first),
                modifier = Modifier
                    .height(44.dp)
                    .contentClickable(onClick = onAddTransaction)
                    .padding(top = 14.dp),
                color = getGold(),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else if (firstRecord != null) {
            // An Instant has no calendar fields, so the formatter needs a zone or format() throws.
            // The device's zone and locale decide which day and wording are shown.
            val firstRecordDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(firstRecord)
            Text(
                text = stringResource(R.string.main_first_record, firstRecordDate),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
    }
}
