/*
 * Lets a user type a time of day into hour and minute fields, either inline or inside a
 * confirm/cancel dialog, and reports it as a 24-hour hour plus a minute. InlineTimePicker keeps
 * the typed text and the AM/PM choice in saveable state and checks each edit with timeFieldNumber.
 * On each accepted text change it converts the displayed hour with timeFieldHour before calling
 * back. TimeEditorDialog stores the latest reported values and passes them on only when Done is
 * pressed. The device's clock setting, not a parameter, decides between the 12- and 24-hour
 * layouts.
 */
package com.pridavio.monaura.core.designsystem.fields

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.R
import java.text.DateFormatSymbols

/**
 * Inline time entry with numeric hour and minute fields for either 12- or 24-hour clocks. In
 * 12-hour mode an AM/PM radio group is shown whose labels come from the current locale's
 * [DateFormatSymbols].
 */
@Composable
@Suppress("LongMethod")
internal fun InlineTimePicker(
    hour: Int,
    minute: Int,
    enabled: Boolean,
    description: String = stringResource(R.string.field_time),
    onTimeChanged: (hour: Int, minute: Int) -> Unit
) {
    val context = LocalContext.current
    // Read on every composition, so a change to the system clock format switches the layout. The
    // saved text keeps whatever hour form it was first shown in.
    val is24Hour = DateFormat.is24HourFormat(context)
    // Seeded from the 24-hour input: 12 through 23 start as PM. In 24-hour mode it is stored but
    // never shown.
    var isPm by rememberSaveable { mutableStateOf(hour >= 12) }
    // Saved state with no keys, so the text is seeded from hour only on first composition or
    // restore. Later changes to the hour parameter do not overwrite what the user typed.
    var hourText by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // In 12-hour mode midnight and noon both display as 12. For example, 0 gives 0 % 12 = 0,
        // which is replaced by 12, and 13 gives "01".
        val displayedHour = if (is24Hour) hour else (hour % 12).takeIf { it != 0 } ?: 12
        mutableStateOf(TextFieldValue(displayedHour.toString().padStart(2, '0')))
    }
    var minuteText by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(minute.toString().padStart(2, '0')))
    }
    // Keeps publish calling the newest onTimeChanged lambda without rebuilding the field
    // callbacks.
    val currentTimeCallback = rememberUpdatedState(onTimeChanged)
    val focusManager = LocalFocusManager.current
    val minuteFocusRequester = remember { FocusRequester() }

    // Defaults to the stored AM/PM choice. The radio rows pass their new choice explicitly.
    fun publish(pm: Boolean = isPm) {
        // Returns without calling back if either field fails to parse. An empty field counts as 0,
        // so in 12-hour mode an emptied hour field publishes as hour 0 or 12.
        val parsedHour = timeFieldNumber(hourText.text, maximum = if (is24Hour) 23 else 12) ?: return
        val parsedMinute = timeFieldNumber(minuteText.text, maximum = 59) ?: return
        currentTimeCallback.value(timeFieldHour(parsedHour, is24Hour = is24Hour, pm = pm), parsedMinute)
    }

    // Uses the first configured locale, and the AM/PM labels are recomputed only when it changes.
    val locale = LocalConfiguration.current.locales[0]
    val amPmStrings = remember(locale) { DateFormatSymbols(locale).amPmStrings }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = description }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Edits that fail validation are dropped, so the field keeps its previous text.
            // Examples are a third digit, a non-digit, or 13 in 12-hour mode.
            OutlinedTextField(
                value = hourText,
                onValueChange = { value ->
                    if (timeFieldNumber(value.text, maximum = if (is24Hour) 23 else 12) != null) {
                        // Edits that only move the cursor or selection update the field without
                        // publishing.
                        val complete = hourText.text != value.text
                        hourText = value
                        if (complete) {
                            publish()
                        }
                    }
                },
                label = { Text(stringResource(R.string.field_time_hour)) },
                enabled = enabled,
                singleLine = true,
                textStyle = MaterialTheme.typography.headlineMedium,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { minuteFocusRequester.requestFocus() }),
                modifier = Modifier.weight(1f)
            )
            Text(
                text = ":",
                style = MaterialTheme.typography.headlineMedium
            )
            OutlinedTextField(
                value = minuteText,
                onValueChange = { value ->
                    if (timeFieldNumber(value.text, maximum = 59) != null) {
                        // As with the hour field, publishing happens only when the digits
                        // themselves change.
                        val complete = minuteText.text != value.text
                        minuteText = value
                        if (complete) {
                            publish()
                        }
                    }
                },
                label = { Text(stringResource(R.string.field_time_minute)) },
                enabled = enabled,
                singleLine = true,
                textStyle = MaterialTheme.typography.headlineMedium,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(minuteFocusRequester)
            )
        }
        // The AM/PM selector exists only in 12-hour mode. In 24-hour mode the typed hour is
        // reported unchanged.
        if (!is24Hour) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectableGroup()
            ) {
                // The index picks the label: false (AM) uses amPmStrings[0], and true (PM) uses
                // amPmStrings[1]. This matches the order of DateFormatSymbols.amPmStrings.
                listOf(false, true).forEachIndexed { index, value ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            // 48 dp minimum touch target.
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = isPm == value,
                                enabled = enabled,
                                role = Role.RadioButton,
                                onClick = {
                                    if (isPm != value) {
                                        isPm = value
                                        publish(pm = value)
                                    }
                                }
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null because the surrounding selectable row handles the tap
                        // and the radio-button role. The whole 48 dp row is the touch target.
                        RadioButton(
                            selected = isPm == value,
                            onClick = null,
                            enabled = enabled
                        )
                        Text(
                            text = amPmStrings[index],
                            modifier = Modifier.padding(start = 8.dp)
                        )
                    }
                }
            }
        }
    }
}

/** Parses at most two digits (empty counts as 0); returns null when not in 0..[maximum]. */
fun timeFieldNumber(text: String, maximum: Int): Int? =
    if (text.length > 2 || text.any { !it.isDigit() }) null else (if (text.isEmpty()) 0 else text.toIntOrNull())?.takeIf { it in 0..maximum }

/**
 * Turns a displayed hour into a 24-hour hour. In 12-hour mode, 12 AM gives 0, 12 PM gives 12, and
 * 7 PM gives 7 + 12 = 19. In 24-hour mode the value is returned as given.
 */
fun timeFieldHour(hour: Int, is24Hour: Boolean, pm: Boolean): Int =
    if (is24Hour) hour else (hour % 12) + if (pm) 12 else 0

/**
 * Shows the picker in an alert dialog. Changes are held locally, and onSelected receives them only
 * when the Done button is pressed. Cancel and outside dismissal call onDismiss without reporting a
 * time. The dialog has no visibility state of its own, so closing it is left to the caller's
 * handlers.
 */
@Composable
internal fun TimeEditorDialog(
    hour: Int,
    minute: Int,
    title: String,
    onSelected: (hour: Int, minute: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Saved copies of the pending time, overwritten by each onTimeChanged call. Passing them back
    // into InlineTimePicker does not reset its text, because its saved text is seeded once.
    var hourValue by rememberSaveable { mutableIntStateOf(hour) }
    var minuteValue by rememberSaveable { mutableIntStateOf(minute) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSelected(hourValue, minuteValue) }) { Text(stringResource(R.string.field_done)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.field_cancel)) } },
        title = { Text(title) },
        text = {
            InlineTimePicker(
                hour = hourValue,
                minute = minuteValue,
                enabled = true,
                description = title,
                onTimeChanged = { nextHour, nextMinute ->
                    hourValue = nextHour
                    minuteValue = nextMinute
                }
            )
        }
    )
}
