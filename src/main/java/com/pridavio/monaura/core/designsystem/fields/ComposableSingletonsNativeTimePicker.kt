/*
 * Holds fixed composable lambdas for the time picker. The hour and minute captions take no
 * receiver, while the Done and Cancel labels use RowScope to fit row content slots.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pridavio.monaura.core.designsystem.R

internal val `timePickerHourText`: @Composable () -> Unit =
    {
        Text(text = stringResource(R.string.field_time_hour))
    }

internal val `timePickerMinuteText`: @Composable () -> Unit =
    {
        Text(text = stringResource(R.string.field_time_minute))
    }

/**
 * Uses the shared field_done string rather than a picker-specific one.
 */
internal val `timePickerDoneText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.field_done))
    }

internal val `timePickerCancelText`: @Composable RowScope.() -> Unit =
    {
        Text(text = stringResource(R.string.field_cancel))
    }
