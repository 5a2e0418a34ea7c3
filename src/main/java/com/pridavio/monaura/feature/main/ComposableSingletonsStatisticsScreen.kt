/*
 * Keeps the statistics screen's fixed composable snippets (retry, apply and cancel labels, a
 * calendar icon and a date-range title) as values in one object, so each is built once and every
 * use shares that same instance.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

object ComposableSingletonsStatisticsScreen {
    /**
     * The RowScope receiver lets this fill slots that expect RowScope content, such as a Material
     * 3 button's content.
     */
    internal val retryButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.statistics_retry))
    }

    /**
     * Tinted with the theme's onBackground color, so it follows whichever color scheme is active.
     */
    internal val calendarIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.CalendarMonth,
            contentDescription = stringResource(R.string.statistics_calendar),
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    internal val applyButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.statistics_apply), color = Gold)
    }

    internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.statistics_cancel))
    }

    internal val selectDateRangeLambda: @Composable () -> Unit = {
        Text(
            stringResource(R.string.statistics_select_date_range),
            modifier = Modifier.padding(16.dp),
        )
    }

    /**
     * Uses the same string as retryButtonLambda but has no RowScope receiver, so it can be placed
     * outside rows, with its own padding and Gold SemiBold styling.
     */
    internal val retryTextLambda: @Composable () -> Unit = {
        Text(
            stringResource(R.string.statistics_retry),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            color = Gold,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
