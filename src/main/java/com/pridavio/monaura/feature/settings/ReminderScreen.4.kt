package com.pridavio.monaura.feature.settings

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.ReminderSnapshot

// Panel body with the enable toggle, the label field and the sound row.
@Composable
private fun ColumnScope.ReminderPanelContent(
    enabledState: MutableState<Boolean>,
    view: View,
    focusManager: FocusManager,
    soundPickerState: MutableState<Boolean>,
    uiState: State<ReminderUiState>,
    labelState: MutableState<String>,
    snapshot: ReminderSnapshot,
    soundState: MutableState<String>,
) {
    // Toggling only updates enabledState. The toggle is locked while busy, as are the other
    // inputs.
    ReminderToggle(
        icon = Icons.Outlined.Notifications,
        title = stringResource(R.string.reminder_slot_enabled),
        detail = stringResource(R.string.reminder_slot_detail),
        checked = enabledState.value,
        enabled = !uiState.value.busy,
        onCheckedChange = { checked -> enabledState.value = checked },
    )
    ReminderDivider()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(ReminderLayout.rowPadding)
            .heightIn(min = ReminderLayout.rowContent),
        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReminderIcon(vector = Icons.Rounded.Notes)
        Column(modifier = Modifier.weight(1f)) {
            // One string serves as the visible caption and as the field's contentDescription,
            // because BasicTextField has no label of its own.
            val labelText = stringResource(R.string.reminder_label)
            ReminderCaption(text = labelText)
            // Edits past the limit are truncated rather than rejected, so pasting 120 characters
            // keeps the first 100 and drops the last 20.
            BasicTextField(
                value = labelState.value,
                // The label is capped at 100 characters.
                onValueChange = { value -> labelState.value = value.take(100) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = ReminderLayout.touchTarget)
                    .semantics { contentDescription = labelText },
                enabled = !uiState.value.busy,
                singleLine = true,
                textStyle = MaterialTheme.typography.labelLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { finishInput(view, focusManager) }),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { content ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint shows only while the label is empty and is drawn before
                        // content(), so the cursor and typed text sit on top of it in the Box.
                        if (labelState.value.isEmpty()) {
                            ReminderCaption(text = stringResource(R.string.reminder_label_hint))
                        }
                        content()
                    }
                },
            )
        }
    }
    ReminderDivider()
    // While busy the whole row is not clickable. A tap finishes label input before the picker flag
    // is set.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .contentClickable(
                enabled = !uiState.value.busy,
                role = Role.Button,
                onClick = {
                    finishInput(view, focusManager)
                    soundPickerState.value = true
                },
            )
            .padding(ReminderLayout.rowPadding)
            .heightIn(min = ReminderLayout.rowContent),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReminderIcon(vector = Icons.Outlined.VolumeUp)
        // This row uses Arrangement.Start without spacing, so the horizontal padding supplies the
        // gap around the caption column.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = MonauraSpacing.medium),
        ) {
            ReminderCaption(text = stringResource(R.string.reminder_sound))
            // The shown name is derived from the pending soundState together with the snapshot.
            Text(
                text = reminderSoundName(soundState.value, snapshot),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The chevron has no description; the row as a whole carries the Button role.
        Icon(Icons.Rounded.ChevronRight, contentDescription = null)
    }
}
