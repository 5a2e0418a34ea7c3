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

@Composable
private fun reminderRouteContent(
    isNewSlot: MutableState<Boolean>,
    state: State<ReminderUiState>,
    focusManager: FocusManager,
    viewModel: ReminderViewModel,
    soundPickerOpen: MutableState<Boolean>,
    editorOpen: MutableState<Boolean>,
    onClose: () -> Unit,
    showCustomPicker: MutableState<Boolean>,
    pickerHour: MutableIntState,
    pickerMinute: MutableIntState,
    hasChosenTime: MutableState<Boolean>,
    isTestEnabled: MutableState<Boolean>,
    testChannelId: MutableState<String?>,
    testSlotId: MutableState<String?>,
    showSettingsShortcut: MutableState<Boolean>,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    soundScroll: ScrollState,
    editorScroll: ScrollState,
    scrollState: ScrollState,
    showDeleteConfirm: MutableState<Boolean>,
    stackedLayout: Boolean,
    editingEnabled: MutableState<Boolean>,
    editingHour: MutableState<Int>,
    editingMinute: MutableState<Int?>,
    editingBlankTimeInput: MutableState<Boolean>,
    system: ManagedActivityResultLauncher<Intent, *>,
    showEditor: Boolean,
    showSounds: Boolean,
    modifier: Modifier,
) {
    // Sounds wins over the editor when both flags are set. This matches the header labels and the
    // scroll state chosen below, so all three must keep the same precedence.
    val title = stringResource(
        when {
            showSounds -> R.string.reminder_choose_sound
            showEditor -> if (isNewSlot.value) R.string.reminder_add else R.string.reminder_edit
            else -> R.string.reminders_title
        },
    )
    val view = LocalView.current
    // The composition-local focus manager is used to finish input, while the focusManager
    // parameter goes only to reminderRouteClose.
    val focusManagerRef = LocalFocusManager.current
    // imePadding поднимает содержимое над клавиатурой.
    Column(
        modifier = modifier
            .financeAmbientCanvas()
            .imePadding()
            .semantics { paneTitle = title },
    ) {
        // The left action reads close on the sound list and the overview, and cancel in the
        // editor. The right action reads save in the editor and add elsewhere. It is hidden on the
        // sound list and stays disabled while busy or before a snapshot has loaded.
        ReminderHeader(
            title,
            stringResource(if (showSounds || !showEditor) R.string.reminder_close else R.string.reminder_cancel),
            stringResource(if (showEditor) R.string.reminder_save else R.string.reminder_add),
            showEditor,
            !showSounds,
            !state.value.busy && state.value.snapshot != null,
            {
                // Input is finished before reminderRouteClose runs, so closing always starts from
                // a state with no active field.
                reminderRouteFinishInput(view, focusManagerRef)
                reminderRouteClose(
                    focusManager,
                    viewModel,
                    onClose,
                    state,
                    soundPickerOpen,
                    editorOpen,
                )
            },
            {
                // One callback serves both save and add. showEditor is passed so the callee can
                // tell which applies.
                reminderRouteContentPanel1(
                    showEditor,
                    view,
                    focusManagerRef,
                    isNewSlot,
                    showCustomPicker,
                    pickerHour,
                    pickerMinute,
                    hasChosenTime,
                    isTestEnabled,
                    testChannelId,
                    editorOpen,
                    state,
                    context,
                    permission,
                    testSlotId,
                    viewModel,
                    showSettingsShortcut,
                )
            },
        )

        // Each pane keeps its own ScrollState, so switching between sounds, the editor and the
        // overview restores each pane's position instead of sharing one offset.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(
                    when {
                        showSounds -> soundScroll
                        showEditor -> editorScroll
                        else -> scrollState
                    },
                )
                .padding(horizontal = MonauraSpacing.page)
                .padding(top = ReminderLayout.sectionGap, bottom = MonauraSpacing.bottomSafe),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.section),
        ) {
            val data = state.value.snapshot
            // Before a snapshot exists, exactly one of progress or retry is shown, chosen by the
            // error flag. Retry stays disabled while a request is busy.
            if (data == null) {
                if (!state.value.error) MonauraDeferredProgress()
                if (state.value.error) {
                    TextButton(
                        onClick = viewModel::retry,
                        enabled = !state.value.busy,
                    ) {
                        Text(stringResource(R.string.crud_retry))
                    }
                }
            } else if (showSounds) {
                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_builtin))
                    ReminderPanel(grouped = true) {
                        reminderRouteSoundsPanel(data, isTestEnabled, soundPickerOpen, viewModel, state)
                    }
                }
                // The user sounds section is left out entirely when the list is empty, instead of
                // showing an empty panel.
                if (data.sounds.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                        ReminderSectionTitle(stringResource(R.string.reminder_my_sounds))
                        ReminderPanel(grouped = true) {
                            reminderRouteMySoundsPanel(
                                data,
                                isTestEnabled,
                                soundPickerOpen,
                                viewModel,
                                editingEnabled,
                                editingHour,
                                editingMinute,
                                editingBlankTimeInput,
                                state,
                            )
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_custom))
                    ReminderPanel(grouped = true) {
                        reminderRouteCustomPanel(viewModel, system, state)
                    }
                }
                ReminderCaption(stringResource(R.string.reminder_channel_notice))
            } else if (showEditor) {
                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_time))
                    ReminderPanel(primary = true, compact = true) {
                        reminderRouteTimePanel(stackedLayout, pickerHour, pickerMinute, state)
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(ReminderLayout.sectionGap)) {
                    ReminderSectionTitle(stringResource(R.string.reminder_settings))
                    ReminderPanel(grouped = true) {
                        reminderRouteSettingsPanel(
                            testChannelId,
                            view,
                            focusManagerRef,
                            soundPickerOpen,
                            state,
                            hasChosenTime,
                            data,
                            isTestEnabled,
                        )
                    }
                }

                // Delete is offered only for an existing slot. It opens a confirmation rather than
                // deleting, and finishes input first.
                if (!isNewSlot.value) {
                    OutlinedButton(
                        onClick = {
                            reminderRouteFinishInput(view, focusManagerRef)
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
                // nextSlot is worked out during composition, so it reflects the clock at the last
                // recomposition and does not move forward by itself. Instant.now() is read once
                // per slot inside the selector, not once for the whole list.
                val profile = data.settings
                // Ближайшее срабатывание среди включенных слотов.
                val nextSlot = profile.slots
                    .filter { it.enabled }
                    .minByOrNull {
                        // The skip flag is true only when the profile skips days already recorded
                        // and today is recorded. Otherwise every enabled slot is planned as if
                        // nothing were recorded.
                        ReminderPlan.next(
                            it,
                            Instant.now(),
                            ZoneId.systemDefault(),
                            profile.skipRecordedToday && data.recordedToday,
                        )
                    }
                // Status text is picked by priority: paused, then blocked, then done today, then
                // active. A profile with no enabled slot also reads as paused. For example, an
                // enabled profile with skipRecordedToday set and a record made today shows done
                // today even when nextSlot is not null.
                val logTitle = stringResource(
                    when {
                        !profile.enabled -> R.string.reminder_paused
                        !data.notificationsAllowed || data.blockedSoundChannels -> R.string.reminder_blocked
                        profile.skipRecordedToday && data.recordedToday -> R.string.reminder_done_today
                        nextSlot != null -> R.string.reminder_active
                        else -> R.string.reminder_paused
                    },
                )
                // True exactly when the title above resolves to reminder_active. The two
                // conditions must be changed together, or the status text and its active styling
                // will disagree.
                val logActive = profile.enabled &&
                    data.notificationsAllowed &&
                    !data.blockedSoundChannels &&
                    nextSlot != null &&
                    !(profile.skipRecordedToday && data.recordedToday)
                ReminderPanel(primary = true) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
                    ) {
                        ReminderIcon(Icons.Outlined.NotificationsActive, primary = true)
                        Column(Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.reminder_daily),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            ReminderCaption(stringResource(R.string.reminders_subtitle))
                        }
                        // On a wide layout the status sits at the end of the header row. On a
                        // stacked layout it goes below the row. Exactly one copy is shown.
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
                        // A dash stands in when no slot is enabled. The label is shown only when
                        // it has visible text.
                        ReminderTime(nextSlot?.let { timeText(it.hour, it.minute) } ?: "—", stacked = true)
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
                        reminderRouteSlotsPanel(
                            profile,
                            testSlotId,
                            state,
                            showCustomPicker,
                            pickerHour,
                            pickerMinute,
                            hasChosenTime,
                            isTestEnabled,
                            testChannelId,
                            isNewSlot,
                            viewModel,
                            editorOpen,
                            showSettingsShortcut,
                            context,
                            permission,
                            data,
                        )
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
                        // The count includes disabled slots, while nextSlot above considers only
                        // enabled ones.
                        Text(
                            profile.slots.size.toString(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = ReminderLayout.sectionFont,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = ReminderLayout.sectionLine,
                        )
                    }
                    ReminderPanel(grouped = true) {
                        reminderRouteCountPanel(
                            profile,
                            isNewSlot,
                            showCustomPicker,
                            pickerHour,
                            pickerMinute,
                            hasChosenTime,
                            isTestEnabled,
                            testChannelId,
                            editorOpen,
                            state,
                            testSlotId,
                            viewModel,
                            showSettingsShortcut,
                            context,
                            permission,
                            data,
                        )
                    }
                }
                // This shows under the same condition as the blocked status, limited to an enabled
                // profile. A paused profile never shows the permission prompt, even when
                // notifications are off.
                if (profile.enabled && (!data.notificationsAllowed || data.blockedSoundChannels)) {
                    ReminderPanel {
                        Text(
                            stringResource(R.string.reminder_permission_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        ReminderCaption(stringResource(R.string.reminder_permission_detail))
                        TextButton(onClick = context::openNotificationSettings) {
                            Text(stringResource(R.string.reminder_open_settings))
                        }
                    }
                }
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
                                    // The package URI points the system screen at this app's own
                                    // entry rather than the full list of apps.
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
            // The busy indicator is added after whichever pane is showing, so it appears under the
            // content rather than replacing it.
            if (state.value.busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }

}
