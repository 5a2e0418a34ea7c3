/*
 * Shows a modal bottom sheet that edits an Instant's date and time in the device's default time
 * zone, with two tabs switching between a date picker and a time picker. Hour, minute and the
 * chosen tab sit in saveable state seeded from the incoming timestamp, while the date lives in the
 * date picker's own state. Done runs confirm, which rebuilds an Instant through
 * transactionDateTime and reports it before closing. Cancel only closes.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pridavio.monaura.core.designsystem.R
import java.time.Instant
import java.time.ZoneId

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerSheet(
    timestamp: Instant,
    onSelected: (Instant) -> Unit,
    onDismiss: () -> Unit,
) {
    val zoneId = ZoneId.systemDefault()
    // The zoned time supplies both the initial picker values and the baseline that confirm
    // compares against.
    val zonedTime = timestamp.atZone(zoneId)
    var hour by rememberSaveable { mutableStateOf(zonedTime.hour) }
    var minute by rememberSaveable { mutableStateOf(zonedTime.minute) }
    var selectedTab by rememberSaveable { mutableIntStateOf(PICKER_TAB_DATE) }
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = transactionDatePickerMillis(zonedTime.toLocalDate()),
    )
    // This is computed the same way as the picker's initial selection, so an untouched date
    // compares equal in confirm.
    val currentMillis = transactionDatePickerMillis(zonedTime.toLocalDate())

    // Reports a new timestamp only when date, hour or minute differ from the original one.
    fun confirm() {
        // If the picker has no selected date, the original date is used, so that case counts as
        // unchanged.
        val selectedMillis = datePickerState.selectedDateMillis ?: currentMillis
        // For example, with an original time of 14:30 where only the minute is moved to 45, the
        // minute check alone triggers onSelected with the same date at 14:45. If nothing was
        // moved, only onDismiss runs.
        if (
            selectedMillis != currentMillis ||
            hour != zonedTime.hour ||
            minute != zonedTime.minute
        ) {
            onSelected(
                transactionDateTime(
                    dateMillis = selectedMillis,
                    hour = hour,
                    minute = minute,
                    zoneId = zoneId,
                ),
            )
        }
        // The sheet closes after Done whether or not a new timestamp was reported.
        onDismiss()
    }

    FieldSheet(
        onDismiss,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        FieldSheetTitle(stringResource(R.string.monaura_date_time_picker_title))
        Spacer(modifier = Modifier.height(MonauraSpacing.sm))

        PrimaryTabRow(selectedTabIndex = selectedTab) {
            Tab(
                selected = selectedTab == PICKER_TAB_DATE,
                onClick = { selectedTab = PICKER_TAB_DATE },
                text = { Text(text = stringResource(R.string.monaura_date_picker_tab)) },
            )
            Tab(
                selected = selectedTab == PICKER_TAB_TIME,
                onClick = { selectedTab = PICKER_TAB_TIME },
                text = { Text(text = stringResource(R.string.monaura_time_picker_tab)) },
            )
        }

        Spacer(modifier = Modifier.height(MonauraSpacing.sm))

        // Only one picker is composed at a time. Edits survive tab switches because hour, minute
        // and the date picker state are held above this branch.
        if (selectedTab == PICKER_TAB_DATE) {
            DatePicker(
                state = datePickerState,
                modifier = Modifier.testTag(MonauraTestTags.FieldSheetDatePicker),
                showModeToggle = false,
            )
        } else {
            TransactionTimePicker(
                hour = hour,
                minute = minute,
                onHourChange = { hour = it },
                onMinuteChange = { minute = it },
                modifier = Modifier.testTag(MonauraTestTags.FieldSheetTimePicker),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.sm),
        ) {
            SheetActionGroup(modifier = Modifier.testTag(MonauraTestTags.FieldSheetActions)) {
                SheetCancelButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                SheetConfirmButton(
                    label = stringResource(R.string.monaura_sheet_done),
                    onClick = { confirm() },
                    modifier = Modifier
                        .weight(1f)
                        .testTag(MonauraTestTags.FieldSheetDone),
                )
            }
        }
    }
}

/**
 * These values must match the order of the Tab calls, because PrimaryTabRow treats
 * selectedTabIndex as a position.
 */
private const val PICKER_TAB_DATE = 0

private const val PICKER_TAB_TIME = 1
