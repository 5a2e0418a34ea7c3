package com.pridavio.monaura.feature.settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.fields.InlineTimePicker

@Composable
private fun ColumnScope.ReminderImportRow(
    model: ReminderViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    state: State<ReminderUiState>
) {
    val busy = reminderUiState(state).busy
    // Keying on model and launcher keeps the same click lambda across recompositions and rebuilds
    // it only when either one changes.
    val stopAndLaunch = remember(model, launcher) {
        {
            // The preview is stopped first so that it does not keep playing while the file picker
            // is open.
            model.stopPreview()
            launcher.launch(arrayOf("audio/*"))
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().contentClickable(
            enabled = !busy,
            role = Role.Button,
            onClick = stopAndLaunch
        ).padding(ReminderLayout.RowPadding).heightIn(min = ReminderLayout.RowContent),
        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.Medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReminderIcon(Icons.Rounded.FileDownload)
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.reminder_import_sound),
                style = MaterialTheme.typography.labelLarge
            )
            ReminderCaption(stringResource(R.string.reminder_import_detail))
        }
        // The chevron has no description because the row's text already labels the action.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null
        )
    }
}

/** 時刻の表示行と、その時刻を変更するインラインの時刻ピッカーを並べる。 */
@Composable
private fun ColumnScope.ReminderTimeRow(
    hourState: MutableIntState,
    minuteState: MutableIntState,
    state: State<ReminderUiState>,
    reminderEnabled: Boolean
) {
    val hour = reminderHour(hourState)
    val minute = reminderMinute(minuteState)
    val busy = reminderUiState(state).busy
    // This lambda is rebuilt only when the state holders change. Hour and minute are written as
    // two separate state updates.
    val setTime = remember(hourState, minuteState) {
        { newHour: Int, newMinute: Int ->
            setReminderHour(hourState, newHour)
            setReminderMinute(minuteState, newMinute)
        }
    }
    ReminderTime(
        text = timeText(hour, minute),
        // 時刻の表示行は意味付けから外す。
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics {},
        true,
        reminderEnabled
    )
    // The picker starts from the current state values and is disabled while busy, as the import
    // row is.
    InlineTimePicker(
        initialHour = hour,
        initialMinute = minute,
        enabled = !busy,
        onTimeChange = setTime
    )
}
