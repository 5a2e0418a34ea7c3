package com.pridavio.monaura.feature.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.domain.ReminderSettings
import com.pridavio.monaura.core.domain.ReminderSlot
import com.pridavio.monaura.core.domain.ReminderSnapshot

// Panel body: an empty-state prompt with an add button when there are no slots,
// then every slot sorted by time, each with an edit row and an enable switch.
@Composable
fun ColumnScope.ReminderPanelContent(
    settings: ReminderSettings,
    editingSlotId: MutableState<Int?>,
    draftLabel: MutableState<String>,
    draftHour: MutableIntState,
    draftMinute: MutableIntState,
    draftSoundId: MutableState<String>,
    draftEnabled: MutableState<Boolean>,
    showEditor: MutableState<Boolean>,
    showSoundPicker: MutableState<Boolean>,
    uiState: State<ReminderUiState>,
    notificationsAllowed: MutableState<Boolean>,
    viewModel: ReminderViewModel,
    permissionGranted: MutableState<Boolean>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    snapshot: ReminderSnapshot,
) {
    // This branch does not return. The loop below still runs, but over an empty list, so only the
    // prompt shows.
    if (settings.slots.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ReminderLayout.heroPadding),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The second argument differs from the row icons, which pass none.
            ReminderIcon(Icons.Rounded.Alarm, true)
            Text(
                text = stringResource(R.string.reminder_empty),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            ReminderCaption(stringResource(R.string.reminder_empty_hint))
            // The add button is disabled while a save or load is busy, so edits cannot start
            // mid-operation.
            val busy = uiState.value.busy
            // With the container made transparent, the gradient drawn by the modifier is what
            // shows. The clip comes before the background, so the gradient's corners match the
            // button shape.
            Button(
                onClick = {
                    editReminder(
                        editingSlotId = editingSlotId,
                        draftLabel = draftLabel,
                        draftHour = draftHour,
                        draftMinute = draftMinute,
                        draftSoundId = draftSoundId,
                        draftEnabled = draftEnabled,
                        showEditor = showEditor,
                        showSoundPicker = showSoundPicker,
                        slot = null,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = ReminderLayout.touchTarget)
                    .clip(RoundedCornerShape(MonauraRadii.control))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                MonauraActionColors.start,
                                MonauraActionColors.end,
                            ),
                        ),
                    ),
                enabled = !busy,
                shape = RoundedCornerShape(MonauraRadii.control),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = MonauraActionColors.foreground,
                ),
            ) {
                Text(stringResource(R.string.reminder_add))
            }
        }
    }
    // Ties on time fall back to id, so two slots at the same time keep a fixed order across
    // recompositions. For example, 07:30 with id 5 and 07:30 with id 2 list id 2 first. sortedWith
    // returns a new list, so settings.slots itself keeps its order.
    settings.slots
        .sortedWith(compareBy<ReminderSlot>({ it.hour }, { it.minute }, { it.id }))
        .forEachIndexed { index, slot ->
            if (index > 0) ReminderDivider()
            // Busy is read once per row, so every edit area and switch disables together while an
            // operation runs.
            val busy = uiState.value.busy
            Row(
                modifier = Modifier.padding(
                    horizontal = ReminderLayout.rowPadding,
                    vertical = MonauraSpacing.small,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val editAction = stringResource(R.string.reminder_edit)
                // The edit area takes the remaining width and leaves the switch its natural size.
                // A tap on the switch toggles only; it does not open the editor.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 60.dp)
                        .contentClickable(
                            enabled = !busy,
                            label = editAction,
                            role = Role.Button,
                            onClick = {
                                openSlotEditor(
                                    slot = slot,
                                    editingSlotId = editingSlotId,
                                    draftLabel = draftLabel,
                                    draftHour = draftHour,
                                    draftMinute = draftMinute,
                                    draftSoundId = draftSoundId,
                                    draftEnabled = draftEnabled,
                                    showEditor = showEditor,
                                    showSoundPicker = showSoundPicker,
                                )
                            },
                        ),
                    horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The schedule icon sits inside the clickable area, so tapping it also opens
                    // the editor.
                    ReminderIcon(Icons.Rounded.Schedule)
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = timeText(slot.hour, slot.minute),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // A blank label or sound name is dropped, so no stray separator appears.
                        // For example, label "" and sound "Chime" give "Chime", and two blanks
                        // give an empty caption.
                        ReminderCaption(
                            listOf(slot.label, reminderSoundName(slot.soundId, snapshot))
                                .filter(String::isNotBlank)
                                .joinToString(" · "),
                        )
                    }
                }
                // The time goes before the shared label so screen readers can tell the switches
                // apart. Without it, every row's switch would read the same text.
                val switchDescription = timeText(slot.hour, slot.minute) + " " +
                    stringResource(R.string.reminder_slot_enabled)
                // checked follows slot.enabled rather than local state. The switch moves only once
                // settings change after toggleSlot runs.
                Switch(
                    checked = slot.enabled,
                    onCheckedChange = { enabled ->
                        toggleSlot(
                            settings = settings,
                            slot = slot,
                            viewModel = viewModel,
                            context = context,
                            permissionLauncher = permissionLauncher,
                            notificationsAllowed = notificationsAllowed,
                            uiState = uiState,
                            draftLabel = draftLabel,
                            draftHour = draftHour,
                            draftMinute = draftMinute,
                            draftSoundId = draftSoundId,
                            draftEnabled = draftEnabled,
                            showEditor = showEditor,
                            editingSlotId = editingSlotId,
                            showSoundPicker = showSoundPicker,
                            permissionGranted = permissionGranted,
                            enabled = enabled,
                        )
                    },
                    modifier = Modifier.semantics {
                        contentDescription = switchDescription
                    },
                    enabled = !busy,
                    colors = reminderSwitchColors(),
                )
            }
        }
}
