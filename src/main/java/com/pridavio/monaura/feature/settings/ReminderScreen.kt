/*
 * Builds the reminder settings screen: a route that owns a per-visit view model and the editor
 * draft, a slot list, an editor sheet, a sound picker sheet and several dialogs. The route keeps
 * its draft and dialog flags in rememberSaveable holders. It hands those holders and the collected
 * UI state to top-level functions such as edit, saveDraft, authorize and close, which read and
 * write them when they run. Saving with reminders turned on goes through authorize. Authorize
 * either applies the result at once or asks for the notification permission, and the launcher
 * callback resumes the work from the saved pending action. Below the route, small composables draw
 * rows, icons, captions, switches and sound choices from the passed state and report clicks back
 * through callbacks.
 */
package com.pridavio.monaura.feature.settings

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import com.pridavio.monaura.core.designsystem.MonauraEditingTask
import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.designsystem.PredictiveBackSurface
import com.pridavio.monaura.core.domain.ReminderRepository
import java.util.UUID
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.LifecycleOwner
import com.pridavio.monaura.core.domain.ReminderSlot
import android.view.View
import androidx.compose.foundation.layout.ColumnScope
import com.pridavio.monaura.core.domain.ReminderPlan
import com.pridavio.monaura.core.domain.ReminderSnapshot
import com.pridavio.monaura.core.domain.ReminderSound
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.contentClickable
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.domain.ReminderSettings
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.semantics.heading
import com.pridavio.monaura.core.designsystem.contentToggleable
import java.util.Locale
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.HorizontalDivider

/**
 * Entry composable for the reminder screen. The screen body and both sheets render through one
 * shared content lambda. Overlay dialogs are chosen on each recomposition from independent flags,
 * so more than one dialog can be shown when several flags are set together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderRoute(repository: ReminderRepository, onBack: () -> Unit) {
    // The view model store is the activity, not a navigation entry. checkNotNull throws an
    // IllegalStateException when the activity is missing or is not a ViewModelStoreOwner.
    val owner = checkNotNull(LocalActivity.current as? ViewModelStoreOwner)
    val context = LocalContext.current
    // A random token is created on each new entry into the route and restored after recreation.
    // The view model key therefore stays stable across configuration changes, while a later visit
    // gets a fresh model even though the store belongs to the activity.
    val resetToken = rememberSaveable { UUID.randomUUID().toString() }
    // The key is the fixed prefix plus the token, as in "reminders-<token>", so each visit gets
    // its own instance in the activity's store, built by the factory from the repository.
    val model: ReminderViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = "reminders-$resetToken",
        factory = ReminderViewModel.factory(repository),
    )
    // Kept as a State object rather than a plain value, so helper functions read uiState.value at
    // the moment they run instead of a copy from the recomposition that built their lambda.
    val state = model.state.collectAsStateWithLifecycle()
    val uiState by state
    val addDrawerOpen = rememberSaveable { mutableStateOf(false) }
    val soundPicker = rememberSaveable { mutableStateOf(false) }
    // MonauraEditingTask receives true while either sheet is open or the model reports busy.
    MonauraEditingTask(addDrawerOpen.value || soundPicker.value || uiState.busy)
    // Stays true until edit() loads an existing slot; saveDraft uses it to choose between
    // appending and replacing.
    val isNew = rememberSaveable { mutableStateOf(true) }
    // Empty until edit() assigns the slot id or a new random UUID; it also keys the sheet scroll
    // states below.
    val editingId = rememberSaveable { mutableStateOf("") }
    // Draft defaults are 20:00, empty label, system_default and enabled, the same values edit()
    // writes for a new slot; rememberSaveable keeps them across recreation.
    val hour = rememberSaveable { mutableIntStateOf(20) }
    val minute = rememberSaveable { mutableIntStateOf(0) }
    val name = rememberSaveable { mutableStateOf("") }
    val soundId = rememberSaveable { mutableStateOf("system_default") }
    val slotEnabled = rememberSaveable { mutableStateOf(true) }
    // Holds the action waiting for the permission result. The launcher callback only receives the
    // granted flag, so the action must be stored beforehand, and saving it lets it survive
    // recreation while the system prompt is up.
    val pendingAction = rememberSaveable { mutableStateOf("") }
    // A local preview flag; both sound selection helpers reset it to false whenever a sound is
    // picked.
    val previewing = rememberSaveable { mutableStateOf(false) }
    // The delete dialog uses this flag for a slot and pendingDeleteSoundId for a sound. When both
    // are set, the sound title and text win.
    val pendingDeleteSlot = rememberSaveable { mutableStateOf(false) }
    val showNotificationSettings = rememberSaveable { mutableStateOf(false) }
    val pendingDeleteSoundId = rememberSaveable { mutableStateOf<String?>(null) }
    // Non-null while the rename dialog is open. While it is set, the general error dialog is held
    // back and the error shows under the text field instead.
    val renamingSoundId = rememberSaveable { mutableStateOf<String?>(null) }
    val renameText = rememberSaveable { mutableStateOf("") }
    // Cleared on every keystroke in the rename field, so the missing-name message disappears as
    // soon as the user types.
    val nameError = rememberSaveable { mutableStateOf(false) }
    // Scroll of the main screen is not keyed, so it keeps its position while sheets open and
    // close.
    val contentScroll = rememberScrollState()
    // Sheet scroll positions start over for each edited reminder and each opening.
    val settingsScroll = key(editingId.value, addDrawerOpen.value) { rememberScrollState() }
    // The picker's form scroll resets when the edited slot changes or when the picker opens or
    // closes.
    val formScroll = key(editingId.value, soundPicker.value) { rememberScrollState() }
    val focusManager = LocalFocusManager.current
    // Whether the summary stacks is decided from screen width in dp and the font scale, so it is
    // recomputed when either changes.
    val stacked = ReminderLayout.stackSummary(
        LocalConfiguration.current.screenWidthDp,
        LocalDensity.current.fontScale,
    )
    val owner2 = LocalLifecycleOwner.current
    // The observer is re-registered when the lifecycle owner or model changes, and the old one is
    // removed in onDispose first.
    DisposableEffect(owner2, model) { observeLifecycle(owner2, model, this) }
    val importedSound = uiState.importedSoundId
    // Keyed by the imported id, so it reruns only when the view model reports a different import.
    // The new sound becomes the draft's sound and the picker sheet closes. consumeImported is then
    // called so the same import is not applied again.
    LaunchedEffect(importedSound) {
        uiState.importedSoundId?.let {
            soundId.value = it
            soundPicker.value = false
            model.consumeImported()
        }
    }
    // Results arrive here after authorize launched the request. The add drawer flag stands in as
    // the editor flag that closes after a save, and a denial opens the notification settings
    // dialog.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        applyPermissionResult(
            model, pendingAction, state, editingId, hour, minute, name, soundId, slotEnabled, isNew,
            addDrawerOpen, showNotificationSettings, it,
        )
    }
    // A null uri means the user backed out of the document picker, which changes nothing; a chosen
    // document goes to the view model as a uri string.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let { model.importSound(it.toString()) }
    }
    // Shared by the screen itself and both sheets: (inSheet, pickingSound, modifier).
    val content: @Composable (Boolean, Boolean, Modifier) -> Unit = { inSheet, pickingSound, modifier ->
        reminderRouteContent(
            state, model, onBack, context, permissionLauncher, documentLauncher, addDrawerOpen,
            soundPicker, isNew, editingId, hour, minute, name, soundId, slotEnabled, pendingAction,
            showNotificationSettings, pendingDeleteSlot, pendingDeleteSoundId, renamingSoundId,
            renameText, nameError, previewing,
            if (pickingSound) formScroll else if (inSheet) settingsScroll else contentScroll,
            stacked, inSheet, pickingSound, modifier,
        )
    }

    // The predictive back animation is off while busy, which matches close() refusing to act.
    PredictiveBackSurface(canAnimate = !uiState.busy) {
        // Back closes the sound picker sheet first, then the add drawer, then leaves the screen,
        // and does nothing while busy. soundPicker reaches close through its time-picker
        // parameter, and addDrawerOpen through its dialog parameter.
        MonauraBackHandler { close(focusManager, model, onBack, state, soundPicker, addDrawerOpen) }
        Surface(
            modifier = Modifier.fillMaxSize().financeAmbientCanvas(),
            color = Color.Transparent,
        ) {
            // The surface fills the whole window, and only the content is inset by
            // safeDrawingPadding, so the canvas also draws behind system bars.
            content(false, false, Modifier.fillMaxSize().safeDrawingPadding())
        }
    }
    // The remember calls inside live only while the flag is true, so the sheet state is rebuilt
    // each time the drawer opens.
    if (addDrawerOpen.value) {
        // A hide request is refused while busy, so swipes and outside taps cannot dismiss the
        // sheet mid-operation. Moves to any other sheet value are allowed.
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !uiState.busy },
        )
        // Without a drag handle there is no grab bar, and the container takes the theme
        // background.
        ModalBottomSheet(
            onDismissRequest = { onDismissRequest(focusManager, model, state, soundPicker, addDrawerOpen) },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.background,
            dragHandle = null,
        ) {
            // The sheet height is the fraction ReminderLayout.sheetHeight of the available height,
            // applied through fillMaxHeight.
            content(true, false, Modifier.fillMaxHeight(ReminderLayout.sheetHeight))
        }
    }
    // The sound picker is a second sheet that can appear on top of the add drawer, because the
    // editor's sound row sets this flag while the drawer flag is still true.
    if (soundPicker.value) {
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !uiState.busy },
        )
        // Dismissal goes to onSheetDismissed with only the picker flag, not the add drawer flag.
        ModalBottomSheet(
            onDismissRequest = { onSheetDismissed(model, state, soundPicker) },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.background,
            dragHandle = null,
        ) {
            content(true, true, Modifier.fillMaxHeight(ReminderLayout.sheetHeight))
        }
    }
    // Shown after a permission denial. The confirm button clears the flag before opening the
    // system notification settings for this app.
    if (showNotificationSettings.value) {
        AlertDialog(
            onDismissRequest = { showNotificationSettings.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showNotificationSettings.value = false
                    systemNotifications(context)
                }) { Text(stringResource(R.string.reminder_open_settings)) }
            },
            dismissButton = { TextButton(onClick = { showNotificationSettings.value = false }) { Text(stringResource(R.string.reminder_cancel)) } },
            title = { Text(stringResource(R.string.reminder_permission_title)) },
            text = { Text(stringResource(R.string.reminder_permission_detail)) },
        )
    }
    // Hidden while a rename is in progress, because the rename field already shows the error in
    // its supporting text.
    if (uiState.error && renamingSoundId.value == null) {
        AlertDialog(
            onDismissRequest = { model.dismissError() },
            confirmButton = { TextButton(onClick = { model.dismissError() }) { Text(stringResource(R.string.reminder_close)) } },
            title = { Text(stringResource(R.string.reminder_error)) },
            text = { Text(stringResource(R.string.reminder_error_detail)) },
        )
    }
    // One dialog serves both kinds of deletion. Cancel and outside taps clear both flags together,
    // so neither request lingers after the dialog closes.
    if (pendingDeleteSlot.value || pendingDeleteSoundId.value != null) {
        AlertDialog(
            onDismissRequest = { pendingDeleteSlot.value = false; pendingDeleteSoundId.value = null },
            confirmButton = {
                TextButton(onClick = {
                    if (!uiState.busy) {
                        // Confirm is ignored while busy and the dialog stays open, so a second
                        // operation is not started on top of the first.
                        onDeleteClicked(model, pendingDeleteSoundId, soundId, state, editingId, addDrawerOpen, pendingDeleteSlot)
                    }
                }) { Text(stringResource(R.string.reminder_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteSlot.value = false; pendingDeleteSoundId.value = null }) { Text(stringResource(R.string.reminder_cancel)) } },
            title = { Text(stringResource(if (pendingDeleteSoundId.value == null) R.string.reminder_delete_slot else R.string.reminder_delete_confirm)) },
            text = {
                Text(
                    if (pendingDeleteSoundId.value != null) {
                        // If the sound is no longer in the snapshot, its name falls back to an
                        // empty string inside the detail text.
                        stringResource(
                            R.string.reminder_delete_sound_detail,
                            uiState.snapshot?.sounds?.firstOrNull { it.id == pendingDeleteSoundId.value }?.name ?: "",
                        )
                    } else {
                        // The time text and label are joined with " · ". Blank parts are dropped,
                        // so an empty label leaves just the time with no trailing separator.
                        listOf(timeText(hour.intValue, minute.intValue), name.value)
                            .filter(String::isNotBlank)
                            .joinToString(" · ")
                    },
                )
            },
        )
    }
    // The dialog is open exactly while renamingSoundId is non-null. Cancel and outside taps set it
    // back to null without saving anything.
    if (renamingSoundId.value != null) {
        // Typed input is capped at 100 characters. Blank or whitespace-only text only flags
        // nameError.
        AlertDialog(
            onDismissRequest = { renamingSoundId.value = null },
            confirmButton = { RenameButton(renameText, nameError, model, renamingSoundId, state) },
            dismissButton = { TextButton(onClick = { renamingSoundId.value = null }) { Text(stringResource(R.string.reminder_cancel)) } },
            title = { Text(stringResource(R.string.reminder_rename)) },
            text = {
                OutlinedTextField(
                    value = renameText.value,
                    onValueChange = { renameText.value = it.take(100); nameError.value = false },
                    label = { Text(stringResource(R.string.reminder_sound_name)) },
                    supportingText = {
                        when {
                            // A missing name takes precedence over a model error, so only one
                            // supporting message shows at a time, while either one marks the field
                            // as in error.
                            nameError.value -> Text(stringResource(R.string.reminder_name_required))
                            uiState.error -> Text(stringResource(R.string.reminder_error_detail))
                        }
                    },
                    isError = nameError.value || uiState.error,
                )
            },
        )
    }
}

/**
 * Thin accessors over the route's holders; the caller decides which flag they touch. For example,
 * close passes the sound picker flag through the time-picker pair and the add drawer flag through
 * the dialog pair.
 */
private fun getDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTimePickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTimePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSlotId(state: MutableState<String>): String = state.value

private fun getIsNew(state: MutableState<Boolean>): Boolean = state.value

private fun setIsNew(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHour(state: MutableIntState): Int = state.intValue

private fun getMinute(state: MutableIntState): Int = state.intValue

private fun getLabel(state: MutableState<String>): String = state.value

private fun getSoundId(state: MutableState<String>): String = state.value

private fun getEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSavePending(state: MutableState<Boolean>): Boolean = state.value

private fun setSavePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPermissionDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingAction(state: MutableState<String>): String = state.value

private fun getSoundQuery(state: MutableState<String>): String = state.value

private fun getImportTitle(state: MutableState<String>): String = state.value

private fun getImportUri(state: MutableState<String>): String = state.value

private fun getImportDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setImportDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Refreshes on resume and stops any sound preview on pause while the screen is shown.
private fun observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    model: ReminderViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // When it is added to a lifecycle that is already resumed, the observer is first brought up to
    // the current state. ON_RESUME therefore arrives at once, and the first composition also
    // refreshes.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.refresh()
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            // Any pause, such as leaving for system settings or the document picker, stops
            // playback.
            model.stopPreview()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Preview also stops when the route leaves composition or its keys change, so leaving the
        // screen ends any running sound.
        model.stopPreview()
    }
}

// Loads the given slot into the editor, or defaults for a new slot when it is null.
internal fun edit(
    isNewState: MutableState<Boolean>,
    slotIdState: MutableState<String>,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    labelState: MutableState<String>,
    soundIdState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
    slot: ReminderSlot?,
) {
    // A null slot marks the draft as new, which later makes saveDraft append instead of replace.
    setIsNew(isNewState, slot == null)
    // New slots get a random UUID up front, so saveDraft and the sheet scroll keys already have a
    // stable id before anything is stored.
    slotIdState.value = slot?.id ?: UUID.randomUUID().toString()
    // Fallbacks for a new slot: 20:00, empty label, system_default sound and enabled, matching the
    // route's initial draft.
    hourState.intValue = slot?.hour ?: 20
    minuteState.intValue = slot?.minute ?: 0
    labelState.value = slot?.label ?: ""
    soundIdState.value = slot?.soundId ?: "system_default"
    setEnabled(enabledState, slot?.enabled ?: true)
    setDialogOpen(dialogOpenState, true)
}

/**
 * Builds a slot from the draft and saves the whole settings object with it. Without a loaded
 * snapshot it returns and nothing is saved. The label is trimmed, so "  Rent  " is stored as
 * "Rent".
 */
private fun saveDraft(
    model: ReminderViewModel,
    uiState: State<ReminderUiState>,
    slotIdState: MutableState<String>,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    labelState: MutableState<String>,
    soundIdState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    isNewState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
) {
    val settings = uiState.value.snapshot?.settings ?: return
    val slot = ReminderSlot(
        getSlotId(slotIdState),
        getHour(hourState),
        getMinute(minuteState),
        getLabel(labelState).trim(),
        getSoundId(soundIdState),
        getEnabled(enabledState),
    )
    // A new draft is appended, and an existing one replaces the slot with the same id. For slots
    // [a, b], editing b gives [a, b'], while a new c gives [a, b, c].
    val slots = if (getIsNew(isNewState)) {
        settings.slots + slot
    } else {
        settings.slots.map { if (it.id == getSlotId(slotIdState)) slot else it }
    }
    // The callback handed to save closes the editor; when it runs is decided by the view model.
    model.save(settings.copy(slots = slots)) {
        setDialogOpen(dialogOpenState, false)
    }
}

// Runs the action that was waiting for the notification permission.
// Pending actions are "save", "global" or "slot:<id>".
private fun applyPermissionResult(
    model: ReminderViewModel,
    pendingActionState: MutableState<String>,
    uiState: State<ReminderUiState>,
    slotIdState: MutableState<String>,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    labelState: MutableState<String>,
    soundIdState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    isNewState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
    permissionDialogOpenState: MutableState<Boolean>,
    granted: Boolean,
) {
    // The action is read and cleared before anything else, so a missing snapshot still consumes
    // it.
    val action = getPendingAction(pendingActionState)
    pendingActionState.value = ""
    val settings = uiState.value.snapshot?.settings ?: return
    // The draft is saved whether or not permission was granted; only the other actions need it. A
    // denied "save" still stores the slot and then also opens the settings dialog.
    if (action == "save") {
        saveDraft(
            model, uiState, slotIdState, hourState, minuteState, labelState, soundIdState,
            enabledState, isNewState, dialogOpenState,
        )
    } else if (granted) {
        if (action == "global") {
            // For "global", the settings are copied with true in their first constructor property.
            model.save(settings.copy(true))
        } else if (action.startsWith("slot:")) {
            // For "slot:<id>", only the slot whose id follows the prefix is enabled: "slot:abc"
            // sets enabled = true on slot abc alone. An unknown id changes nothing, though the
            // unchanged list is still saved.
            val slots = settings.slots.map {
                if (it.id == action.removePrefix("slot:")) it.copy(enabled = true) else it
            }
            model.save(settings.copy(slots = slots))
        }
    }
    // With a loaded snapshot, any denial ends in the dialog that points to the system notification
    // settings.
    if (!granted) {
        setPermissionDialogOpen(permissionDialogOpenState, true)
    }
}

/**
 * Stores the action, then resolves it one of three ways. If the snapshot already reports
 * notifications allowed, it is applied at once as granted. On API 33 and above without
 * POST_NOTIFICATIONS, the system request is launched and the route's launcher callback finishes
 * the job. In every other case it is applied as denied.
 */
internal fun authorize(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    pendingActionState: MutableState<String>,
    uiState: State<ReminderUiState>,
    model: ReminderViewModel,
    slotIdState: MutableState<String>,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    labelState: MutableState<String>,
    soundIdState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    isNewState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
    permissionDialogOpenState: MutableState<Boolean>,
    action: String,
) {
    pendingActionState.value = action
    // Checked first, so when the snapshot says notifications are allowed this function never shows
    // the system prompt.
    if (uiState.value.snapshot?.notificationsAllowed == true) {
        applyPermissionResult(
            model, pendingActionState, uiState, slotIdState, hourState, minuteState, labelState,
            soundIdState, enabledState, isNewState, dialogOpenState, permissionDialogOpenState, true,
        )
        return
    }
    // A checkSelfPermission result of 0 is PERMISSION_GRANTED, and the runtime notification
    // permission exists only from API 33.
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
    ) {
        // The action stays in pendingActionState until the launcher's callback reads and clears
        // it.
        launcher.launch("android.permission.POST_NOTIFICATIONS")
        return
    }
    // Reached below API 33, or when the permission is held but the snapshot does not report
    // notifications allowed. Both cases are treated as denied.
    applyPermissionResult(
        model, pendingActionState, uiState, slotIdState, hourState, minuteState, labelState,
        soundIdState, enabledState, isNewState, dialogOpenState, permissionDialogOpenState, false,
    )
}

// Closes the innermost open layer first: time picker, then editor, then the screen.
internal fun close(
    focusManager: FocusManager,
    model: ReminderViewModel,
    onBack: () -> Unit,
    uiState: State<ReminderUiState>,
    timePickerOpenState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
) {
    // While busy, back does nothing at all, not even leaving the screen. This matches the sheets,
    // which refuse to hide.
    if (uiState.value.busy) {
        return
    }
    focusManager.clearFocus()
    // Every back press that passes the busy check stops a running preview, even one that only
    // closes a sheet.
    model.stopPreview()
    // The flag passed first is closed first; from the route, this is the sound picker.
    if (getTimePickerOpen(timePickerOpenState)) {
        setTimePickerOpen(timePickerOpenState, false)
        return
    }
    // The second flag is closed next; from the route, this is the add drawer.
    if (getDialogOpen(dialogOpenState)) {
        setDialogOpen(dialogOpenState, false)
        return
    }
    // onBack runs only when neither passed flag was set.
    onBack()
}

/**
 * Opens this app's notification settings page. The action and extra are the string values of
 * Settings.ACTION_APP_NOTIFICATION_SETTINGS and Settings.EXTRA_APP_PACKAGE.
 */
internal fun systemNotifications(context: Context) {
    context.startActivity(
        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", context.packageName),
    )
}

/**
 * Drops focus in both the view hierarchy and Compose, so a focused text field releases focus
 * before the next action.
 */
internal fun finishInput(view: View, manager: FocusManager) {
    view.rootView.clearFocus()
    manager.clearFocus()
}

// Without the editor shown, the button adds: the editor opens on a new slot. In the editor it
// saves the draft, going through authorization first when reminders are enabled.
internal fun onSaveClick(
    showEditor: Boolean,
    view: View,
    manager: FocusManager,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    pendingActionState: MutableState<String>,
    uiState: State<ReminderUiState>,
    model: ReminderViewModel,
    slotIdState: MutableState<String>,
    hourState: MutableIntState,
    minuteState: MutableIntState,
    labelState: MutableState<String>,
    soundIdState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    isNewState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
    permissionDialogOpenState: MutableState<Boolean>,
) {
    // Focus is cleared before any branch, so the focused field lets go before the editor opens or
    // the draft is saved.
    finishInput(view, manager)
    when {
        !showEditor -> edit(
            isNewState, slotIdState, hourState, minuteState, labelState, soundIdState,
            enabledState, dialogOpenState, null,
        )

        // With reminders on, the draft is saved through authorize with "save". With them off, or
        // with no snapshot, saveDraft runs directly, and it does nothing when there is no
        // snapshot.
        uiState.value.snapshot?.settings?.enabled == true -> authorize(
            context, launcher, pendingActionState, uiState, model, slotIdState, hourState,
            minuteState, labelState, soundIdState, enabledState, isNewState, dialogOpenState,
            permissionDialogOpenState, "save",
        )

        else -> saveDraft(
            model, uiState, slotIdState, hourState, minuteState, labelState, soundIdState,
            enabledState, isNewState, dialogOpenState,
        )
    }
}

@Composable
internal fun ColumnScope.builtInSounds(
    snapshot: ReminderSnapshot,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>,
    model: ReminderViewModel,
    uiState: State<ReminderUiState>
) {
    // Draws one row per built-in id in ReminderPlan order, with a divider between rows but not
    // before the first.
    ReminderPlan.builtInSounds.forEachIndexed { index, soundId ->
        if (index > 0) {
            ReminderDivider()
        }
        val rowName = reminderSoundName(soundId, snapshot)
        val rowSelected = soundId == selectedSoundId.value
        val rowEnabled = !uiState.value.busy
        // Selecting a row only changes the draft sound; the choice is stored when the editor saves
        // the draft.
        val rowOnSelect = {
            selectBuiltInSound(
                soundId = soundId,
                model = model,
                selectedSoundId = selectedSoundId,
                previewing = previewing
            )
        }
        val rowOnPreview = { model.preview(soundId) }
        // Built-in rows pass no rename or delete callbacks, so SoundRow shows only the preview
        // button and no overflow menu for them. Rows are disabled while busy.
        SoundRow(
            id = soundId,
            name = rowName,
            selected = rowSelected,
            enabled = rowEnabled,
            onSelect = rowOnSelect,
            onPreview = rowOnPreview
        )
    }
}

/**
 * Sets the draft sound id, resets the preview flag and stops any running playback, so switching
 * sounds never leaves the previous one playing.
 */
private fun selectBuiltInSound(
    soundId: String,
    model: ReminderViewModel,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>
) {
    selectedSoundId.value = soundId
    previewing.value = false
    model.stopPreview()
}

@Composable
internal fun ColumnScope.customSounds(
    snapshot: ReminderSnapshot,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>,
    model: ReminderViewModel,
    draftSoundName: MutableState<String>,
    draftSoundId: MutableState<String?>,
    showError: MutableState<Boolean>,
    pendingSoundId: MutableState<String?>,
    uiState: State<ReminderUiState>
) {
    // Custom sounds follow the snapshot's order and get all four callbacks, including rename and
    // delete.
    snapshot.sounds.forEachIndexed { index, sound ->
        if (index > 0) {
            ReminderDivider()
        }
        // Delete only records the sound id awaiting confirmation; the removal itself happens once
        // that id is confirmed in a dialog.
        SoundRow(
            id = sound.id,
            name = sound.name,
            selected = sound.id == selectedSoundId.value,
            enabled = !uiState.value.busy,
            onSelect = {
                selectCustomSound(
                    sound = sound,
                    model = model,
                    selectedSoundId = selectedSoundId,
                    previewing = previewing
                )
            },
            onPreview = { previewCustomSound(model = model, sound = sound) },
            onRename = {
                editCustomSound(
                    sound = sound,
                    model = model,
                    draftSoundName = draftSoundName,
                    draftSoundId = draftSoundId,
                    showError = showError
                )
            },
            onDelete = { pendingSoundId.value = sound.id }
        )
    }
}

private fun selectCustomSound(
    sound: ReminderSound,
    model: ReminderViewModel,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>
) {
    // Follows the same steps as a built-in selection: set the draft id, reset the preview flag and
    // stop playback.
    selectedSoundId.value = sound.id
    previewing.value = false
    model.stopPreview()
}

private fun previewCustomSound(model: ReminderViewModel, sound: ReminderSound) {
    model.preview(sound.id)
}

/**
 * Starts a rename by filling the draft with the current name and id, then clearing both the local
 * and the model error. An old failure therefore does not show in the rename field's supporting
 * text.
 */
private fun editCustomSound(
    sound: ReminderSound,
    model: ReminderViewModel,
    draftSoundName: MutableState<String>,
    draftSoundId: MutableState<String?>,
    showError: MutableState<Boolean>
) {
    draftSoundName.value = sound.name
    draftSoundId.value = sound.id
    showError.value = false
    model.dismissError()
}

// Panel body with the enable toggle, the label field and the sound row.
@Composable
internal fun ColumnScope.ReminderPanelContent(
    enabledState: MutableState<Boolean>,
    view: View,
    focusManager: FocusManager,
    soundPickerState: MutableState<Boolean>,
    uiState: State<ReminderUiState>,
    labelState: MutableState<String>,
    snapshot: ReminderSnapshot,
    soundState: MutableState<String>,
) {
    // The switch edits only the draft's enabled flag, which is stored when the draft is saved.
    ReminderToggle(
        vector = Icons.Outlined.Notifications,
        title = stringResource(R.string.reminder_slot_enabled),
        detail = stringResource(R.string.reminder_slot_detail),
        checked = enabledState.value,
        enabled = !uiState.value.busy,
        onChanged = { checked -> enabledState.value = checked },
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
        ReminderIcon(icon = Icons.Rounded.Notes)
        Column(modifier = Modifier.weight(1f)) {
            val labelText = stringResource(R.string.reminder_label)
            ReminderCaption(text = labelText)
            // The field is disabled while busy, and the Done key clears focus instead of moving to
            // another field.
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
                        // The hint sits behind the text and is drawn only while the label is
                        // empty, so even a single space hides it.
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
    // Tapping the sound row clears focus first, then opens the picker sheet. The row shows the
    // draft sound's display name, not the saved one.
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
        ReminderIcon(icon = Icons.Outlined.VolumeUp)
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = MonauraSpacing.medium),
        ) {
            ReminderCaption(text = stringResource(R.string.reminder_sound))
            Text(
                text = reminderSoundName(soundState.value, snapshot),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The chevron is decorative and has no content description, because the row itself carries
        // the button role.
        Icon(Icons.Rounded.ChevronRight, contentDescription = null)
    }
}

// Panel body: an empty-state prompt with an add button when there are no slots,
// then every slot sorted by time, each with an edit row and an enable switch.
@Composable
internal fun ColumnScope.ReminderPanelContent(
    settings: ReminderSettings,
    onEdit: (ReminderSlot?) -> Unit,
    onToggle: (ReminderSlot, Boolean) -> Unit,
    uiState: State<ReminderUiState>,
    snapshot: ReminderSnapshot,
) {
    // With no slots, the prompt's button calls onEdit(null), the same path as adding a new slot;
    // the loop below then draws nothing.
    if (settings.slots.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ReminderLayout.heroPadding),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ReminderIcon(Icons.Rounded.Alarm, true)
            Text(
                text = stringResource(R.string.reminder_empty),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            ReminderCaption(stringResource(R.string.reminder_empty_hint))
            val busy = uiState.value.busy
            // The gradient is drawn by a clipped background under a transparent container, so the
            // button keeps its rounded shape. The button is disabled while busy.
            Button(
                onClick = {
                    onEdit(null)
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
    // Slots are ordered by hour, then minute, then id, so equal times keep a stable order. For
    // example, 08:00 "b", 07:45 "c" and 08:00 "a" show as 07:45 c, 08:00 a, 08:00 b. The stored
    // list order is not changed.
    settings.slots
        .sortedWith(compareBy<ReminderSlot>({ it.hour }, { it.minute }, { it.id }))
        .forEachIndexed { index, slot ->
            if (index > 0) ReminderDivider()
            val busy = uiState.value.busy
            Row(
                modifier = Modifier.padding(
                    horizontal = ReminderLayout.rowPadding,
                    vertical = MonauraSpacing.small,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val editAction = stringResource(R.string.reminder_edit)
                // The left part is the edit target, at least 60 dp tall and labelled with the edit
                // action. The switch sits outside it, so toggling does not open the editor.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 60.dp)
                        .contentClickable(
                            enabled = !busy,
                            label = editAction,
                            role = Role.Button,
                            onClick = {
                                onEdit(slot)
                            },
                        ),
                    horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ReminderIcon(Icons.Rounded.Schedule)
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = timeText(slot.hour, slot.minute),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Joins the label and the sound name with " · " and drops blank parts, so
                        // a slot with no label shows only the sound name.
                        ReminderCaption(
                            listOf(slot.label, reminderSoundName(slot.soundId, snapshot))
                                .filter(String::isNotBlank)
                                .joinToString(" · "),
                        )
                    }
                }
                // The description is the slot time followed by the enabled label, so screen
                // readers can tell apart the switches of different slots.
                val switchDescription = timeText(slot.hour, slot.minute) + " " +
                    stringResource(R.string.reminder_slot_enabled)
                // checked follows slot.enabled rather than local state. The switch moves only once
                // settings change after onToggle runs.
                Switch(
                    checked = slot.enabled,
                    onCheckedChange = { enabled ->
                        onToggle(slot, enabled)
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

/**
 * A circular icon badge. accent picks primary over onSurfaceVariant, and the circle is that tint
 * at 10% alpha behind the glyph drawn in full tint. large switches to ReminderLayout.largeIcon
 * with a 20 dp glyph.
 */
@Composable
internal fun ReminderIcon(
    icon: ImageVector,
    large: Boolean = false,
    accent: Boolean = true
) {
    val tint = when {
        accent -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Box(
        modifier = Modifier
            .size(if (large) ReminderLayout.largeIcon else ReminderLayout.icon)
            .background(color = tint.copy(alpha = 0.10f), shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(if (large) 20.dp else ReminderLayout.iconGlyph),
            tint = tint,
        )
    }
}

/**
 * A status pill with a 6 dp dot and 10 sp text. Both use primary when active and onSurfaceVariant
 * otherwise, over a 12% alpha fill of the same colour.
 */
@Composable
internal fun ReminderStatus(text: String, active: Boolean) {
    val tint = when {
        active -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        modifier = Modifier
            .background(color = tint.copy(alpha = 0.12f), shape = CircleShape)
            .heightIn(min = 30.dp)
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(color = tint, shape = CircleShape),
        )
        Text(
            text = text,
            color = tint,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun ReminderCaption(text: String) {
    // 11 sp secondary text with a 16 sp line height, used for hints, captions and empty-state
    // detail.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}

@Composable
internal fun ReminderSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Uppercased with the default locale and marked as a heading, so accessibility services can
    // jump between sections.
    Text(
        text = text.uppercase(Locale.getDefault()),
        modifier = modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = ReminderLayout.sectionFont,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = ReminderLayout.sectionTracking,
        lineHeight = ReminderLayout.sectionLine,
    )
}

/**
 * Thumbs stay white in both states. The unchecked track is onSurfaceVariant at 45% alpha, with no
 * border.
 */
@Composable
private fun reminderSwitchColors(): SwitchColors =
    SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = MaterialTheme.colorScheme.primary,
        uncheckedThumbColor = Color.White,
        uncheckedTrackColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
        uncheckedBorderColor = Color.Transparent,
    )

@Composable
internal fun ReminderToggle(
    vector: ImageVector,
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onChanged: (Boolean) -> Unit,
) {
    // The whole row is the toggle target with the Switch role, and a tap reports the flipped value
    // through onChanged. The enabled flag disables both the row and the switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .contentToggleable(
                checked = checked,
                enabled = enabled,
                role = Role.Switch,
                onChanged = onChanged,
            )
            .padding(ReminderLayout.rowPadding)
            .heightIn(min = ReminderLayout.rowContent),
        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReminderIcon(vector)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.xSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
            )
            ReminderCaption(detail)
        }
        // The whole row handles toggling, so the switch itself takes no callback.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = reminderSwitchColors(),
        )
    }
}

/**
 * A row for one reminder sound, with its selection background, supporting text and
 * its preview, rename and delete actions. On narrow screens or large font scales the
 * actions move to a second row below the sound.
 */
@Composable
private fun SoundRow(
    id: String,
    name: String,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
    onRename: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Menu visibility uses plain remember, so the menu closes when the row is recreated after a
    // configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    // Passing a rename callback marks the row as custom. It changes the supporting text and is
    // passed as the custom flag to stackSoundActions.
    val hasRename = onRename != null
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Stacking is decided from screen width in dp, font scale and whether the row is custom.
    val stackSoundActions =
        ReminderLayout.stackSoundActions(
            widthDp = configuration.screenWidthDp,
            fontScale = density.fontScale,
            custom = hasRename,
        )
    // Known built-in ids map to a description string; any other id gets an empty string.
    val supportingText =
        when (id) {
            "system_default" -> stringResource(R.string.reminder_system_detail)
            "register" -> stringResource(R.string.reminder_register_detail)
            "coin_drop" -> stringResource(R.string.reminder_coin_drop_detail)
            "coin_clink" -> stringResource(R.string.reminder_coin_clink_detail)
            "silent" -> stringResource(R.string.reminder_silent_detail)
            else -> ""
        }
    // The leading and trailing parts are defined once and then placed either in one row or across
    // two rows, depending on stackSoundActions.
    val leadingContent: @Composable RowScope.() -> Unit = {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            enabled = enabled,
        )
        Spacer(Modifier.width(MonauraSpacing.small))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.xSmall),
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text =
                    if (hasRename) {
                        // Custom rows prefix the supporting text with the custom label and " · ".
                        buildString {
                            append(stringResource(R.string.reminder_custom))
                            append(" · ")
                            append(supportingText)
                        }
                    } else {
                        supportingText
                    },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The preview button's accessibility description joins the preview label and the sound name,
    // so each row's button can be told apart.
    val trailingContent: @Composable RowScope.() -> Unit = {
        val playButtonLabel = stringResource(R.string.reminder_preview)
        val moreOptionsLabel = stringResource(R.string.reminder_sound_actions, name)
        OutlinedButton(
            onClick = onPreview,
            shape = RoundedCornerShape(MonauraRadii.control),
            contentPadding = PaddingValues(horizontal = MonauraSpacing.medium, vertical = MonauraSpacing.small),
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = "$playButtonLabel $name" },
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            Spacer(Modifier.width(MonauraSpacing.xSmall))
            Text(playButtonLabel)
        }
        if (hasRename || onDelete != null) {
            // The overflow menu exists only when a rename or delete callback is given. Each item
            // closes the menu before calling its callback.
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    enabled = enabled,
                    modifier = Modifier.semantics { contentDescription = moreOptionsLabel },
                ) {
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    if (onRename != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.reminder_rename)) },
                            onClick = {
                                menuOpen = false
                                onRename()
                            },
                        )
                    }
                    if (onDelete != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.reminder_delete)) },
                            onClick = {
                                menuOpen = false
                                onDelete()
                            },
                        )
                    }
                }
            }
        }
    }

    // Selected rows get a faint full-width fill of primary at 4.5% alpha; unselected rows stay
    // transparent.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (selected) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.045f)
                    } else {
                        Color.Transparent
                    },
                )
                .padding(horizontal = ReminderLayout.rowPadding, vertical = MonauraSpacing.small),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leadingContent()
            // Without stacking, the actions share the row with the name. Otherwise they move to a
            // second, end-aligned row beneath it.
            if (!stackSoundActions) {
                trailingContent()
            }
        }
        if (stackSoundActions) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                trailingContent()
            }
        }
    }
}

@Composable
internal fun ReminderDivider() {
    // Dividers are inset from the start by ReminderLayout.dividerInset and drawn in the outline
    // colour at 40% alpha.
    HorizontalDivider(
        modifier = Modifier.padding(start = ReminderLayout.dividerInset),
        thickness = ReminderLayout.border,
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
    )
}
