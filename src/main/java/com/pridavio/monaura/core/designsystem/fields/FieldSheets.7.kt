package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

internal val ControlShape = RoundedCornerShape(14.dp)

/**
 * Date picker without title, headline or mode toggle, followed by an inline 24-hour time picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerContent(
    datePickerState: DatePickerState,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
    pickerFieldKey: MutableIntState
) {
    Column {
        DatePicker(
            state = datePickerState,
            colors = DatePickerDefaults.colors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            title = null,
            headline = null,
            showModeToggle = false
        )
        // Changing pickerFieldKey drops and rebuilds InlineTimePicker, so any state it remembered
        // internally is reset from hourState and minuteState.
        key(pickerFieldKey.intValue) {
            InlineTimePicker(
                hour = hourState.value,
                minute = minuteState.value,
                is24Hour = true,
                onTimeChanged = remember(hourState, minuteState) {
                    { hour: Int, minute: Int ->
                        hourState.value = hour
                        minuteState.value = minute
                    }
                }
            )
        }
    }
}

/**
 * Quick-pick chip: index 1 selects yesterday, index 2 the transaction Monday, any other today.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickDate(
    labels: List<Int>,
    index: Int,
    zone: ZoneId,
    datePickerState: DatePickerState,
    selected: ZonedDateTime,
    pickerFieldKey: MutableIntState,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
    modifier: Modifier
) {
    // Taken in the given zone so "today" and "yesterday" match the user's calendar day, not UTC.
    val now = ZonedDateTime.now(zone)
    val target = when (index) {
        1 -> now.minusDays(1)
        2 -> now.transactionMonday()
        else -> now
    }
    // If the picker has no selection, the current value is converted to picker millis so the chips
    // still reflect it.
    val selectedMillis = datePickerState.selectedDateMillis
        ?: transactionDatePickerMillis(selected.toLocalDate())
    // Date picker millis are UTC-based
    val selectedDateInZone = Instant.ofEpochMilli(selectedMillis)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()

    // Only the calendar day is compared, so a chip stays highlighted whatever hour and minute are
    // set.
    val active = selectedDateInZone == target.toLocalDate()

    // Clicking a chip sets both the picker date and the time states through quickDateOnClick, with
    // the same target used for the highlight.
    ContentSurface(
        onClick = {
            quickDateOnClick(datePickerState, target, pickerFieldKey, hourState, minuteState)
        },
        modifier = modifier
            .heightIn(min = 44.dp)
            .semantics { this.selected = active },
        shape = ControlShape,
        color = if (active) {
            ActionGold.copy(alpha = 0.14f)
        } else {
            MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(
            0.8.dp,
            if (active) {
                ActionGold.copy(alpha = 0.32f)
            } else {
                MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
            }
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            modifier = Modifier.padding(8.dp)
        ) {
            if (active) {
                // No content description because the selected state is already exposed through the
                // semantics modifier above.
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = ActionGold,
                    modifier = Modifier.size(10.dp)
                )
            }
            Text(
                text = stringResource(labels[index]),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
                color = if (active) {
                    ActionGold
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            )
        }
    }
}
