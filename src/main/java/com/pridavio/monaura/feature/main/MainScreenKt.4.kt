package com.pridavio.monaura.feature.main

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.FinanceAmount
import java.text.NumberFormat

@Composable
private fun HomeOverviewMetric(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    amountSize: TextUnit = 15.sp,
    amountLineHeight: TextUnit = 17.sp,
    weight: FontWeight = FontWeight.SemiBold,
) {
    Column(modifier = modifier) {
        HomeOverviewLabel(title)
        // Minimum size equals the font size and lines are unbounded, so a long amount has no
        // smaller size to fall back to and takes extra lines instead.
        FinanceAmount(
            text = value,
            fontSize = amountSize,
            fontWeight = weight,
            maxLines = Int.MAX_VALUE,
            minFontSize = amountSize,
            lineHeight = amountLineHeight,
        )
    }
}

/**
 * The default colour is read from the theme, which keeps labels and zero-count dots the same
 * shade.
 */
@Composable
private fun HomeOverviewLabel(
    text: String,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    weight: FontWeight = FontWeight.Medium,
) {
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        fontWeight = weight,
        lineHeight = 13.sp,
    )
}

@Composable
private fun BudgetOverviewMetric(
    @StringRes labelRes: Int,
    count: Int,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A zero or negative count shows the dot in the label's muted colour, so only
            // categories with entries carry the tint.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(
                        color = if (count > 0) tint else MaterialTheme.colorScheme.onSurfaceVariant,
                        shape = CircleShape,
                    ),
            )
            HomeOverviewLabel(stringResource(labelRes))
        }
        // The integer formatter uses the default locale, so 12345 shows as "12,345" under a US
        // locale, with other separators elsewhere.
        Text(
            text = NumberFormat.getIntegerInstance().format(count),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
