/*
 * Builds the reminder settings screen in Compose and routes its taps to ReminderViewModel calls
 * and to state holders that the caller owns. reminderRouteContent draws one of three bodies: the
 * sound picker when showSounds is set, otherwise the slot editor when showEditor is set, and
 * otherwise the summary with the toggles and the slot list. The editor draft (slot id, hour,
 * minute, label, sound, enabled) and the sheet flags live in MutableState objects passed in from
 * outside, so both the composables and the plain handler functions here read and write the same
 * values. onDismissRequest, onSheetDismissed and RenameButton do nothing, or are disabled, while
 * the UI state reports busy.
 */
package com.pridavio.monaura.feature.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraDeferredProgress
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import com.pridavio.monaura.core.domain.ReminderPlan
import java.time.Instant
import java.time.ZoneId
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.pridavio.monaura.core.designsystem.contentClickable
import com.pridavio.monaura.core.designsystem.fields.InlineTimePicker
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.luminance
import com.pridavio.monaura.core.domain.ReminderSettings
import com.pridavio.monaura.core.domain.ReminderSlot
import android.text.format.DateFormat
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import com.pridavio.monaura.core.designsystem.MonauraManagementAction
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.domain.ReminderSnapshot
import java.util.Calendar

/**
 * Chooses the header title, the back and action labels and the body from the showSounds and
 * showEditor flags, and wires the header callbacks. Every mutable holder is passed through
 * unchanged to the helpers that need it. While state.value.busy is true, a progress indicator is
 * appended below the body and most controls are disabled. When no snapshot has loaded yet, only
 * the loading or retry body is shown, and the header action stays disabled.
 */
@Composable
internal fun reminderRouteContent(
    state: State<ReminderUiState>,
    viewModel: ReminderViewModel,
    onClose: () -> Unit,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    system: ManagedActivityResultLauncher<Array<String>, *>,
    editorOpen: MutableState<Boolean>,
    soundPickerOpen: MutableState<Boolean>,
    isNewSlot: MutableState<Boolean>,
    slotId: MutableState<String>,
    pickerHour: MutableIntState,
    pickerMinute: MutableIntState,
    label: MutableState<String>,
    soundId: MutableState<String>,
    slotEnabled: MutableState<Boolean>,
    pendingAction: MutableState<String>,
    permissionDialogOpen: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    pendingDeleteSound: MutableState<String?>,
    renameSoundId: MutableState<String?>,
    renameText: MutableState<String>,
    nameError: MutableState<Boolean>,
    previewing: MutableState<Boolean>,
    scroll: ScrollState,
    stackedLayout: Boolean,
    showEditor: Boolean,
    showSounds: Boolean,
    modifier: Modifier,
) {
    // showSounds is checked before showEditor, so the picker title wins when both are set. With
    // the editor open, isNewSlot chooses between the "add" and "edit" titles.
    val title = stringResource(
        when {
            showSounds -> R.string.reminder_choose_sound
            showEditor -> if (isNewSlot.value) R.string.reminder_add else R.string.reminder_edit
            else -> R.string.reminders_title
        },
    )
    // The view and focus manager are read once here so that the click lambdas below can use them;
    // composition locals cannot be read inside those lambdas.
    val view = LocalView.current
    val focusManagerRef = LocalFocusManager.current
    // imePadding поднимает содержимое над клавиатурой.
    Column(
        modifier = modifier
            .financeAmbientCanvas()
            .imePadding()
            .semantics { paneTitle = title },
    ) {
        // Arguments by position: title, back label, action label, editing, showAction, enabled,
        // onBack, onAction. The action is hidden in the sound picker because it receives
        // !showSounds. It is enabled only when the screen is not busy and a snapshot exists. Both
        // callbacks end input first.
        ReminderHeader(
            title,
            stringResource(if (showSounds || !showEditor) R.string.reminder_close else R.string.reminder_cancel),
            stringResource(if (showEditor) R.string.reminder_save else R.string.reminder_add),
            showEditor,
            !showSounds,
            !state.value.busy && state.value.snapshot != null,
            {
                // Input is finished before closing, so a pending text edit or open keyboard is
                // settled before the sheet state changes.
                finishInput(view, focusManagerRef)
                close(focusManagerRef, viewModel, onClose, state, soundPickerOpen, editorOpen)
            },
            {
                onSaveClick(
                    showEditor, view, focusManagerRef, context, permission, pendingAction, state,
                    viewModel, slotId, pickerHour, pickerMinute, label, soundId, slotEnabled,
                    isNewSlot, editorOpen, permissionDialogOpen,
                )
            },
        )

        // The weight(1f) column takes the space left under the header and scrolls on its own, so
        // the header stays fixed while the body scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = MonauraSpacing.page)
                .padding(top = ReminderLayout.sectionGap, bottom = MonauraSpacing.bottomSafe),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.section),
        ) {
            val data = state.value.snapshot
            // With no snapshot, the body shows the deferred progress while error is false, and
            // only a retry button once error is true. Exactly one of the two appears.
            if (data == null) {
                if (!state.value.error) MonauraDeferredProgress()
                if (state.value.error) {
                    // The retry button is disabled while busy, so a second refresh cannot start
                    // while the first one is still running.
                    TextButton(
                        onClick = viewModel::refresh,
                        enabled = !state.value.busy,
                    ) {
                        Text(stringResource(R.string.reminder_retry))
                    }
                }
            } else if (showSounds) {
                // Built-in sounds are always listed. The block below adds "my sounds" only when
                // the snapshot has custom ones, so an empty list shows no empty section.
                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_builtin))
                    ReminderPanel(grouped = true) {
                        builtInSounds(data, soundId, previewing, viewModel, state)
                    }
                }
                if (data.sounds.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                        ReminderSectionTitle(stringResource(R.string.reminder_my_sounds))
                        ReminderPanel(grouped = true) {
                            customSounds(
                                data, soundId, previewing, viewModel, renameText, renameSoundId,
                                nameError, pendingDeleteSound, state,
                            )
                        }
                    }
                }
                // The import row always appears in the picker, even when there are no custom
                // sounds yet, so the first custom sound can be added from here.
                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_custom))
                    ReminderPanel(grouped = true) {
                        ReminderImportRow(viewModel, system, state)
                    }
                }
                ReminderCaption(stringResource(R.string.reminder_channel_notice))
            } else if (showEditor) {
                // The editor uses the draft holders (pickerHour, pickerMinute, label, soundId,
                // slotEnabled), not the saved settings, so edits stay local until the save action
                // is pressed.
                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_time))
                    ReminderPanel(primary = true, compact = true) {
                        ReminderTimeRow(pickerHour, pickerMinute, state, stackedLayout)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_settings))
                    ReminderPanel(grouped = true) {
                        ReminderPanelContent(
                            slotEnabled, view, focusManagerRef, soundPickerOpen, state, label, data,
                            soundId,
                        )
                    }
                }

                // The delete button appears only for an existing slot. It sets just the confirm
                // flag. onDeleteClicked later clears that flag and, when no sound is pending
                // deletion, removes the slot whose id is in slotId.
                if (!isNewSlot.value) {
                    OutlinedButton(
                        onClick = {
                            finishInput(view, focusManagerRef)
                            showDeleteConfirm.value = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = ReminderLayout.touchTarget),
                        enabled = !state.value.busy,
                        shape = RoundedCornerShape(MonauraRadii.control),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.09f),
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                        border = BorderStroke(
                            ReminderLayout.border,
                            MaterialTheme.colorScheme.error.copy(alpha = 0.18f),
                        ),
                    ) { Text(stringResource(R.string.reminder_delete)) }
                }
            } else {
                val profile = data.settings
                // Ближайшее срабатывание среди включенных слотов.
                val nextSlot = profile.slots
                    .filter { it.enabled }
                    .minByOrNull {
                        // Each enabled slot is ranked by its next firing time from
                        // ReminderPlan.next, and the earliest one wins. The last argument is true
                        // only when skipping is on and an entry was already recorded today. If no
                        // slot is enabled, nextSlot is null.
                        ReminderPlan.next(
                            it,
                            Instant.now(),
                            ZoneId.systemDefault(),
                            profile.skipRecordedToday && data.recordedToday,
                        )
                    }
                // The branches are checked in order. Example: reminders on, notifications allowed,
                // channels not blocked, skip on and recordedToday true gives "done today". The
                // final "paused" branch covers reminders that are on but have no enabled slot.
                val logTitle = stringResource(
                    when {
                        !profile.enabled -> R.string.reminder_paused
                        !data.notificationsAllowed || data.blockedSoundChannels -> R.string.reminder_blocked
                        profile.skipRecordedToday && data.recordedToday -> R.string.reminder_done_today
                        nextSlot != null -> R.string.reminder_active
                        else -> R.string.reminder_paused
                    },
                )
                // These conditions match the reminder_active branch above exactly, so logActive is
                // true only when the status title is the "active" one.
                val logActive = profile.enabled &&
                    data.notificationsAllowed &&
                    !data.blockedSoundChannels &&
                    nextSlot != null &&
                    !(profile.skipRecordedToday && data.recordedToday)
                // The hero panel shows the same status in both layouts. Only where it sits
                // changes: beside the heading in the wide layout, or on its own line when the
                // layout is stacked.
                ReminderPanel(primary = true) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
                    ) {
                        ReminderIcon(Icons.Outlined.NotificationsActive, large = true)
                        Column(Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.reminder_daily),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            ReminderCaption(stringResource(R.string.reminders_subtitle))
                        }
                        if (!stackedLayout) {
                            ReminderStatus(logTitle, logActive)
                        }
                    }
                    if (stackedLayout) {
                        ReminderStatus(logTitle, logActive)
                    }

                    if (stackedLayout) {
                        // Время и подпись идут одной колонкой.
                        ReminderSectionTitle(stringResource(R.string.reminder_time))
                        // The time shows "—" when no enabled slot exists. compact = true picks the
                        // accessible time size for the stacked layout.
                        ReminderTime(nextSlot?.let { timeText(it.hour, it.minute) } ?: "—", compact = true)
                        if (nextSlot != null && nextSlot.label.isNotBlank()) ReminderCaption(nextSlot.label)
                    } else {
                        // Время и подпись в одной строке, выровненные по низу.
                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
                        ) {
                            Column(Modifier.weight(1f)) {
                                ReminderSectionTitle(stringResource(R.string.reminder_time))
                                ReminderTime(nextSlot?.let { timeText(it.hour, it.minute) } ?: "—")
                            }
                            // The label gets weight 0.6 against the time column's 1, so it takes
                            // about 0.6/1.6 of the row width. It is skipped when nextSlot is null
                            // or its label is blank.
                            if (nextSlot != null && nextSlot.label.isNotBlank()) {
                                Text(
                                    nextSlot.label,
                                    Modifier.weight(0.6f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp,
                                    textAlign = TextAlign.End,
                                )
                            }
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_settings))
                    ReminderPanel(grouped = true) {
                        // Only switching reminders on is passed to authorize, tagged "global".
                        // Switching them off saves the profile with enabled = false straight away,
                        // with no further step.
                        ReminderToggle(
                            Icons.Outlined.NotificationsActive,
                            stringResource(R.string.reminder_enable),
                            stringResource(R.string.reminder_enable_detail),
                            profile.enabled,
                            !state.value.busy,
                        ) { checked ->
                            // Turning reminders on goes through the permission flow first.
                            if (checked) {
                                authorize(
                                    context, permission, pendingAction, state, viewModel, slotId,
                                    pickerHour, pickerMinute, label, soundId, slotEnabled, isNewSlot,
                                    editorOpen, permissionDialogOpen, "global",
                                )
                            } else {
                                viewModel.save(profile.copy(enabled = false))
                            }
                        }
                        ReminderDivider()
                        // The skip toggle saves the profile copy straight away, with no permission
                        // step, in both directions.
                        ReminderToggle(
                            Icons.Outlined.Notifications,
                            stringResource(R.string.reminder_skip),
                            stringResource(R.string.reminder_skip_detail),
                            profile.skipRecordedToday,
                            !state.value.busy,
                        ) { viewModel.save(profile.copy(skipRecordedToday = it)) }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Заголовок и число слотов.
                        ReminderSectionTitle(
                            stringResource(R.string.reminder_times),
                            Modifier.weight(1f),
                        )
                        // The count includes every slot, enabled or not, so it can differ from the
                        // number of slots that can fire.
                        Text(
                            profile.slots.size.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = ReminderLayout.sectionFont,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = ReminderLayout.sectionLine,
                        )
                    }
                    // The list receives two callbacks. Tapping a slot copies it into the editor
                    // holders through edit. Toggling a slot goes through onSlotEnabledChanged,
                    // which decides between authorize and a direct save.
                    ReminderPanel(grouped = true) {
                        ReminderPanelContent(
                            profile,
                            {
                                edit(
                                    isNewSlot, slotId, pickerHour, pickerMinute, label, soundId,
                                    slotEnabled, editorOpen, it,
                                )
                            },
                            { slot, checked ->
                                onSlotEnabledChanged(
                                    profile, slot, viewModel, context, permission, pendingAction,
                                    state, slotId, pickerHour, pickerMinute, label, soundId,
                                    slotEnabled, isNewSlot, editorOpen, permissionDialogOpen, checked,
                                )
                            },
                            state,
                            data,
                        )
                    }
                }
                // This warning appears only while reminders are on and notifications are either
                // not allowed or blocked on a sound channel. When reminders are off, neither
                // problem is surfaced.
                if (profile.enabled && (!data.notificationsAllowed || data.blockedSoundChannels)) {
                    ReminderPanel {
                        Text(
                            stringResource(R.string.reminder_permission_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        ReminderCaption(stringResource(R.string.reminder_permission_detail))
                        TextButton(onClick = { systemNotifications(context) }) {
                            Text(stringResource(R.string.reminder_open_settings))
                        }
                    }
                }
                // The exact-alarm warning also depends on reminders being on. Its button opens the
                // system screen only on API 31 and above; on older versions the click does
                // nothing.
                if (profile.enabled && !data.exactAlarmsAllowed) {
                    ReminderPanel {
                        Text(
                            stringResource(R.string.reminder_timing_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        ReminderCaption(stringResource(R.string.reminder_timing_detail))
                        TextButton(
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 31) {
                                    // The "package:" URI limits the exact-alarm settings screen to
                                    // this app instead of listing every app.
                                    context.startActivity(
                                        Intent(
                                            "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                                            Uri.parse("package:" + context.packageName),
                                        ),
                                    )
                                }
                            },
                        ) {
                            Text(stringResource(R.string.reminder_open_settings))
                        }
                    }
                }
            }
            // The spinner sits at the end of the scrolling column, after whichever body is shown,
            // so it can scroll out of view on long content.
            if (state.value.busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }

}

/**
 * Draws the row that opens a document picker for audio files. The row is clickable only while not
 * busy and carries the Button role, and its chevron has no content description, so accessibility
 * services announce the row only through its texts. Any preview that is playing is stopped before
 * the picker opens.
 */
@Composable
private fun ColumnScope.ReminderImportRow(
    model: ReminderViewModel,
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    state: State<ReminderUiState>
) {
    val busy = state.value.busy
    val stopAndLaunch = remember(model, launcher) {
        {
            model.stopPreview()
            launcher.launch(arrayOf("audio/*"))
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().contentClickable(
            enabled = !busy,
            role = Role.Button,
            onClick = stopAndLaunch
        ).padding(ReminderLayout.rowPadding).heightIn(min = ReminderLayout.rowContent),
        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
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
    val hour = hourState.intValue
    val minute = minuteState.intValue
    val busy = state.value.busy
    // setTime writes hour and minute together, so the draft never holds a new hour with the old
    // minute. Remembering it with the two holders as keys keeps one lambda across recompositions.
    val setTime = remember(hourState, minuteState) {
        { newHour: Int, newMinute: Int ->
            hourState.intValue = newHour
            minuteState.intValue = newMinute
        }
    }
    // The third argument is editing = true, which centres the text. The fourth fills
    // ReminderTime's compact slot, so it picks the accessible font size; the route passes
    // stackedLayout here.
    ReminderTime(
        text = timeText(hour, minute),
        // 時刻の表示行は意味付けから外す。
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics {},
        true,
        reminderEnabled
    )
    // The picker is disabled while busy. It receives the current draft values on every
    // recomposition, so any outside change to the holders shows up in it.
    InlineTimePicker(
        hour = hour,
        minute = minute,
        enabled = !busy,
        onTimeChanged = setTime
    )
}

// Switching a slot on while reminders are enabled goes through the permission flow first.
private fun onSlotEnabledChanged(
    settings: ReminderSettings,
    slot: ReminderSlot,
    vm: ReminderViewModel,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingAction: MutableState<String>,
    uiState: State<ReminderUiState>,
    slotId: MutableState<String>,
    editingHour: MutableIntState,
    editingMinute: MutableIntState,
    label: MutableState<String>,
    soundId: MutableState<String>,
    draftEnabled: MutableState<Boolean>,
    isNew: MutableState<Boolean>,
    slotEditorVisible: MutableState<Boolean>,
    permissionDialogOpen: MutableState<Boolean>,
    checked: Boolean
) {
    if (checked && settings.enabled) {
        authorize(
            context, permissionLauncher, pendingAction, uiState, vm, slotId, editingHour,
            editingMinute, label, soundId, draftEnabled, isNew, slotEditorVisible,
            permissionDialogOpen, "slot:${slot.id}",
        )
    } else {
        // Switching a slot off, or on while reminders are globally off, saves directly. Every slot
        // whose id matches gets the new enabled value, and all other slots are kept unchanged.
        val slots = settings.slots.map {
            if (it.id == slot.id) it.copy(enabled = checked) else it
        }
        vm.save(settings.copy(slots = slots))
    }
}

/**
 * Closes both the sound picker and the slot editor, clearing focus and stopping any preview. The
 * whole call is ignored while busy, so no flag changes in the middle of an operation.
 */
internal fun onDismissRequest(
    focusManager: FocusManager,
    vm: ReminderViewModel,
    uiState: State<ReminderUiState>,
    soundPickerVisible: MutableState<Boolean>,
    slotEditorVisible: MutableState<Boolean>
) {
    if (!uiState.value.busy) {
        focusManager.clearFocus()
        vm.stopPreview()
        soundPickerVisible.value = false
        slotEditorVisible.value = false
    }
}

/**
 * Unlike onDismissRequest, this closes only the sound picker. Focus and the editor flag are left
 * as they are, so the editor under the picker stays open.
 */
internal fun onSheetDismissed(
    vm: ReminderViewModel,
    uiState: State<ReminderUiState>,
    soundPickerVisible: MutableState<Boolean>
) {
    if (!uiState.value.busy) {
        vm.stopPreview()
        soundPickerVisible.value = false
    }
}

// Deletes the pending sound if there is one, otherwise the slot being edited.
internal fun onDeleteClicked(
    vm: ReminderViewModel,
    pendingDeleteSound: MutableState<String?>,
    selectedSound: MutableState<String>,
    uiState: State<ReminderUiState>,
    editingSlotId: MutableState<String>,
    slotEditorVisible: MutableState<Boolean>,
    deleteConfirmVisible: MutableState<Boolean>
) {
    // A pending sound takes priority over the slot. The preview is stopped before the sound is
    // deleted. The callback resets the draft sound selection only if it pointed at the deleted
    // sound.
    val sound = pendingDeleteSound.value
    if (sound != null) {
        vm.stopPreview()
        vm.deleteSound(sound) {
            resetSelectedSound(
                sound = sound,
                selectedSound = selectedSound
            )
        }
    } else {
        // The slot is removed by filtering out the current slotId from the saved settings, and the
        // editor closes in the save callback. With no snapshot, nothing is saved and the editor
        // stays open.
        uiState.value.snapshot?.settings?.let { settings ->
            vm.save(settings.copy(slots = settings.slots.filterNot { it.id == editingSlotId.value })) {
                slotEditorVisible.value = false
            }
        }
    }
    // Both flags are cleared on every path, including the case where no snapshot existed and
    // nothing was deleted.
    deleteConfirmVisible.value = false
    pendingDeleteSound.value = null
}

/**
 * Falls back to "system_default" only when the deleted id equals the current selection. Example:
 * selection "my_beep" and deleted "my_beep" gives "system_default"; deleting any other id leaves
 * the selection alone.
 */
private fun resetSelectedSound(sound: String, selectedSound: MutableState<String>) {
    if (selectedSound.value == sound) {
        selectedSound.value = "system_default"
    }
}

/**
 * The rename button is disabled while busy. Its click is checked by onRenameConfirmed, not here.
 */
@Composable
internal fun RenameButton(
    renameText: MutableState<String>,
    renameErrorVisible: MutableState<Boolean>,
    vm: ReminderViewModel,
    renameSlotId: MutableState<String?>,
    uiState: State<ReminderUiState>
) {
    TextButton(
        onClick = { onRenameConfirmed(vm, renameText, renameErrorVisible, renameSlotId) },
        enabled = !uiState.value.busy
    ) { Text(stringResource(R.string.reminder_rename)) }
}

private fun onRenameConfirmed(
    vm: ReminderViewModel,
    renameText: MutableState<String>,
    renameErrorVisible: MutableState<Boolean>,
    renameSlotId: MutableState<String?>
) {
    // A blank or whitespace-only name only raises the error flag, and rename is not called.
    if (renameText.value.isBlank()) {
        renameErrorVisible.value = true
    } else {
        // The callback passed to rename clears renameSlotId. renameText and the error flag are
        // left unchanged here.
        vm.rename(renameSlotId.value!!, renameText.value) { renameSlotId.value = null }
    }
}

/**
 * Card container used by every section. primary draws a gradient hero panel with a larger corner
 * radius. grouped removes the inner padding and spacing so that rows and dividers handle their own
 * padding. compact applies the tighter time-editor padding and gap.
 */
@Composable
private fun ReminderPanel(
    primary: Boolean = false,
    grouped: Boolean = false,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // The border and surface colour are the same for every variant; only shape, background,
    // padding and spacing depend on the flags.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(if (primary) MonauraSpacing.section else MonauraRadii.panel),
        color = scheme.surface,
        border = BorderStroke(0.8.dp, scheme.outline.copy(alpha = 0.4f))
    ) {
        Column(
            modifier = Modifier
                .then(
                    if (primary) {
                        // The gradient runs from surface to a tint of primary. Its alpha comes
                        // from selectionAlpha, which is told whether the background is dark
                        // (luminance below 0.5). The background is applied before padding, so it
                        // also covers the padded edge.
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
                    if (compact) {
                        // compact is checked first for padding, so the time panel, created with
                        // primary and compact both true, keeps the compact padding but still gets
                        // the gradient.
                        PaddingValues(
                            start = ReminderLayout.rowPadding,
                            top = ReminderLayout.timeTopPadding,
                            end = ReminderLayout.rowPadding,
                            bottom = ReminderLayout.timeBottomPadding
                        )
                    } else {
                        // Without compact, primary wins over grouped. Example: primary only gives
                        // heroPadding on all sides; grouped only gives 0.dp; neither gives
                        // MonauraSpacing.regular.
                        PaddingValues(
                            if (primary) {
                                ReminderLayout.heroPadding
                            } else if (grouped) {
                                0.dp
                            } else {
                                MonauraSpacing.regular
                            }
                        )
                    }
                ),
            verticalArrangement = Arrangement.spacedBy(
                when {
                    // Gap precedence is compact, grouped, then primary, while padding checks primary
                    // before grouped.
                    compact -> ReminderLayout.timeGap
                    grouped -> 0.dp
                    primary -> ReminderLayout.heroPadding
                    else -> MonauraSpacing.medium
                }
            ),
            content = content
        )
    }
}

/**
 * Picks one of three font sizes: compact wins over editing, and editing wins over the summary
 * size. Line height is always 1.2 times the chosen size.
 */
@Composable
private fun ReminderTime(
    text: String,
    modifier: Modifier = Modifier,
    editing: Boolean = false,
    compact: Boolean = false
) {
    val fontSize = if (compact) {
        ReminderLayout.accessibleTime
    } else if (editing) {
        ReminderLayout.editorTime
    } else {
        ReminderLayout.summaryTime
    }
    val lineHeight = fontSize * 1.2f
    // "tnum" requests tabular digits, so every digit has the same width and the time keeps its
    // width as digits change. softWrap = false with maxLines = 1 keeps the time on a single line.
    Text(
        text = text,
        modifier = modifier,
        textAlign = if (editing) TextAlign.Center else TextAlign.Start,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            fontFeatureSettings = "tnum",
            lineHeight = lineHeight
        )
    )
}

@Composable
private fun ReminderHeader(
    title: String,
    backLabel: String,
    actionLabel: String,
    editing: Boolean,
    showAction: Boolean,
    enabled: Boolean,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    // The back label given by the caller is used only while editing; otherwise the generic
    // settings back string is shown.
    val _tmp = if (editing) backLabel else stringResource(R.string.settings_back)
    // showAction false passes null actions, so the bar shows no action button. When editing, the
    // action shows a check icon; otherwise it shows an add icon.
    val _tmp_0 = if (showAction) {
        val actions: @Composable RowScope.() -> Unit = {
            val _tmp_5 = if (editing) Icons.Rounded.Check else Icons.Rounded.Add
            MonauraManagementAction(_tmp_5, actionLabel, onAction, Modifier, true, false, enabled)
        }
        actions
    } else {
        null
    }
    MonauraManagementTopAppBar(title, onBack, _tmp, Modifier, editing, actions = _tmp_0)
}

/**
 * Maps a sound id to a display name. The built-in ids use string resources. Any other id is looked
 * up in the snapshot's custom sounds, and if two sounds share an id, the first match wins.
 */
@Composable
internal fun reminderSoundName(id: String, snapshot: ReminderSnapshot): String {
    return when (id) {
        "system_default" ->
            stringResource(R.string.reminder_system_sound)

        "coin_clink" ->
            stringResource(R.string.reminder_coin_clink)

        "silent" ->
            stringResource(R.string.reminder_silent)

        "coin_drop" ->
            stringResource(R.string.reminder_coin_drop)

        "register" ->
            stringResource(R.string.reminder_register)

        // Custom sounds are looked up by id; unknown ids fall back to the system sound.
        else ->
            snapshot.sounds.firstOrNull { sound ->
                sound.id == id
            }?.name ?: stringResource(R.string.reminder_system_sound)
    }
}

/**
 * Formats an hour and minute with the device's 12- or 24-hour setting, through
 * DateFormat.getTimeFormat. Example: 7 and 5 gives "07:05" or "7:05 AM". The calendar starts at
 * the current moment with only the hour and minute replaced, and Calendar is lenient by default,
 * so minute 60 rolls over into the next hour.
 */
@Composable
internal fun timeText(hour: Int, minute: Int): String {
    val context = LocalContext.current
    return DateFormat.getTimeFormat(context).format(
        Calendar.getInstance().also { calendar ->
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
        }.time
    )
}

/**
 * Returns the current value of the UI state with no copy or transformation.
 */
private fun routeUiState(state: State<ReminderUiState>): ReminderUiState {
    return state.value
}

/**
 * Each setRoute helper below writes its argument into the given holder as-is, with no check or
 * conversion. The Int variants set intValue on a MutableIntState.
 */
private fun setRouteText10(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteInt16(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setRouteInt19(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setRouteText22(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText25(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText37(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText40(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText43(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setRouteText46(state: MutableState<String>, s: String) {
    state.value = s
}
