package com.pridavio.monaura.feature.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.domain.ReminderSettings
import com.pridavio.monaura.core.domain.ReminderSlot

private fun onEditSlot(
    slot: ReminderSlot,
    renameText: MutableState<String>,
    renameErrorVisible: MutableState<Boolean>,
    editingHour: MutableIntState,
    editingMinute: MutableIntState,
    draftEnabled: MutableState<Boolean>,
    slotEditorVisible: MutableState<Boolean>,
    editingSlotId: MutableState<String?>,
    repeatExpanded: MutableState<Boolean>
) {
    edit(
        renameText,
        renameErrorVisible,
        editingHour,
        editingMinute,
        draftEnabled,
        slotEditorVisible,
        editingSlotId,
        repeatExpanded,
        slot
    )
}

// Switching a slot on while reminders are enabled goes through the permission flow first.
private fun onSlotEnabledChanged(
    settings: ReminderSettings,
    slot: ReminderSlot,
    vm: ReminderViewModel,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    exactAlarmDialogVisible: MutableState<Boolean>,
    uiState: State<ReminderUiState>,
    canScheduleExactAlarms: MutableState<Boolean>,
    editingHour: MutableIntState,
    editingMinute: MutableIntState,
    draftEnabled: MutableState<Boolean>,
    slotEditorVisible: MutableState<Boolean>,
    editingSlotId: MutableState<String?>,
    repeatExpanded: MutableState<Boolean>,
    renameText: MutableState<String>,
    renameErrorVisible: MutableState<Boolean>,
    checked: Boolean
) {
    // Only switching a slot on while the master switch is on needs permission; switching off, or
    // any change while reminders are disabled, is saved directly.
    if (checked && settings.enabled) {
        // The key carries the slot id so the permission result can be tied back to this slot.
        authorize(
            context,
            permissionLauncher,
            exactAlarmDialogVisible,
            uiState,
            vm,
            canScheduleExactAlarms,
            editingHour,
            editingMinute,
            draftEnabled,
            slotEditorVisible,
            editingSlotId,
            repeatExpanded,
            renameText,
            renameErrorVisible,
            "slot:${slot.id}"
        )
    } else {
        // Other slots keep their order and values; if no id matches, the unchanged list is saved.
        val slots = settings.slots.map {
            if (it.id == slot.id) it.copy(enabled = checked) else it
        }
        vm.save(settings.copy(slots = slots))
    }
}

private fun onDismissRequest(
    focusManager: FocusManager,
    vm: ReminderViewModel,
    uiState: State<ReminderUiState>,
    soundPickerVisible: MutableState<Boolean>,
    slotEditorVisible: MutableState<Boolean>
) {
    // Ignored while busy, so the sheet cannot close mid-operation. Focus is cleared before the
    // preview stops and both panes hide.
    if (!currentState(uiState).busy) {
        focusManager.clearFocus()
        vm.stopPreview()
        setSoundPickerVisible(soundPickerVisible, false)
        setEditorVisible(slotEditorVisible, false)
    }
}

private fun onSheetDismissed(
    vm: ReminderViewModel,
    uiState: State<ReminderUiState>,
    soundPickerVisible: MutableState<Boolean>
) {
    // Same busy guard; unlike a dismiss request, this leaves the slot editor's visibility
    // untouched.
    if (!currentState(uiState).busy) {
        vm.stopPreview()
        setSoundPickerVisible(soundPickerVisible, false)
    }
}

// Deletes the pending sound if there is one, otherwise the slot being edited.
private fun onDeleteClicked(
    vm: ReminderViewModel,
    pendingDeleteSound: MutableState<String?>,
    selectedSound: MutableState<String>,
    uiState: State<ReminderUiState>,
    editingSlotId: MutableState<String?>,
    slotEditorVisible: MutableState<Boolean>,
    deleteConfirmVisible: MutableState<Boolean>
) {
    // A pending sound takes priority, so a slot is deleted only when no sound is queued.
    val sound = pendingDeleteSound(pendingDeleteSound)
    if (sound != null) {
        vm.stopPreview()
        // The selection is reset only in the completion callback, after the sound has been
        // deleted.
        vm.deleteSound(sound) {
            resetSelectedSound(
                sound = sound,
                selectedSound = selectedSound
            )
        }
    } else {
        // With no snapshot yet, nothing is saved and the editor stays open.
        currentState(uiState).snapshot?.settings?.let { settings ->
            vm.save(settings.copy(slots = settings.slots.filterNot { it.id == editingSlotId(editingSlotId) })) {
                // The editor hides only once the save reports back.
                setEditorVisible(slotEditorVisible, false)
            }
        }
    }
    // The dialog closes and the pending sound clears at once, whatever the outcome of the delete
    // or save.
    setDeleteConfirmVisible(deleteConfirmVisible, false)
    setPendingDeleteSound(pendingDeleteSound, null)
}

private fun resetSelectedSound(sound: String, selectedSound: MutableState<String>) {
    // Falls back to "system_default" only when the deleted sound was the selected one.
    if (selectedSound(selectedSound) == sound) {
        setSelectedSound(selectedSound, "system_default")
    }
}

@Composable
private fun RenameButton(
    renameText: MutableState<String>,
    renameErrorVisible: MutableState<Boolean>,
    vm: ReminderViewModel,
    renameSlotId: MutableState<String?>,
    uiState: State<ReminderUiState>
) {
    // Disabled while busy so a second rename cannot start before the first finishes.
    TextButton(
        onClick = { onRenameConfirmed(vm, renameText, renameErrorVisible, renameSlotId) },
        enabled = !currentState(uiState).busy
    ) { Text(stringResource(R.string.settings_button_rename)) }
}

private fun onRenameConfirmed(
    vm: ReminderViewModel,
    renameText: MutableState<String>,
    renameErrorVisible: MutableState<Boolean>,
    renameSlotId: MutableState<String?>
) {
    // Empty or whitespace-only names show the error; the text is otherwise sent as typed,
    // untrimmed.
    if (renameText.value.isBlank()) {
        setRenameErrorVisible(renameErrorVisible, true)
    } else {
        // Requires a rename slot id whenever this button can be pressed, or it throws. The id is
        // cleared only after the rename completes.
        vm.rename(renameSlotId(renameSlotId)!!, renameText.value) { setRenameSlotId(renameSlotId, null) }
    }
}

@Composable
private fun ReminderPanel(
    hero: Boolean = false,
    rows: Boolean = false,
    timeEditor: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(if (hero) MonauraSpacing.section else MonauraRadii.panel),
        color = scheme.surface,
        border = BorderStroke(0.8.dp, scheme.outline.copy(alpha = 0.4f))
    ) {
        Column(
            modifier = Modifier
                .then(
                    if (hero) {
                        Modifier.background(
                            Brush.linearGradient(
                                listOf(
                                    scheme.surface,
                                    scheme.primary.copy(ReminderLayout.selectionAlpha(scheme.background.luminance() < 0.5f))
                                )
                            )
                        )
                    } else {
                        Modifier
                    }
                )
                .padding(
                    if (timeEditor) {
                        PaddingValues(
                            start = ReminderLayout.rowPadding,
                            top = ReminderLayout.timeTopPadding,
                            end = ReminderLayout.rowPadding,
                            bottom = ReminderLayout.timeBottomPadding
                        )
                    } else {
                        PaddingValues(
                            if (hero) {
                                ReminderLayout.heroPadding
                            } else if (rows) {
                                // Row panels get no inset and, below, no gap.
                                0.dp
                            } else {
                                MonauraSpacing.regular
                            }
                        )
                    }
                ),
            verticalArrangement = Arrangement.spacedBy(
                when {
                    // Gap precedence is timeEditor, rows, then hero, while padding checks hero
                    // before rows.
                    timeEditor -> ReminderLayout.timeGap
                    rows -> 0.dp
                    hero -> ReminderLayout.heroPadding
                    else -> MonauraSpacing.medium
                }
            ),
            content = content
        )
    }
}
