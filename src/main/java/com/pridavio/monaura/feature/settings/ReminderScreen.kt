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

@Composable
fun ReminderRoute(repository: ReminderRepository, onBack: () -> Unit) {
    // The ViewModel is stored in the hosting activity, which must be a ViewModelStoreOwner or this
    // throws.
    val owner = checkNotNull(LocalActivity.current as? ViewModelStoreOwner)
    val context = LocalContext.current
    // The token survives recreation, so the same ViewModel is found again; a fresh entry into
    // composition draws a new token and gets a fresh ViewModel under a new key.
    val resetToken = rememberSaveable { UUID.randomUUID().toString() }
    val model: ReminderViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = "reminders-$resetToken",
        factory = ReminderViewModel.factory(repository),
    )
    val uiState by model.state.collectAsStateWithLifecycle()
    var addDrawerOpen by rememberSaveable { mutableStateOf(false) }
    var soundPicker by rememberSaveable { mutableStateOf(false) }
    MonauraEditingTask(addDrawerOpen || soundPicker || uiState.busy)
    var editingId by rememberSaveable { mutableStateOf("") }
    var repeatAllDay by rememberSaveable { mutableStateOf(true) }
    // New reminders start at 20:00.
    var hour by rememberSaveable { mutableIntStateOf(20) }
    var minute by rememberSaveable { mutableIntStateOf(0) }
    var days by rememberSaveable { mutableStateOf("") }
    // "system_default" is also the fallback when the selected sound is deleted.
    var soundId by rememberSaveable { mutableStateOf("system_default") }
    var hapticMorning by rememberSaveable { mutableStateOf(true) }
    var pendingDeleteSlot by rememberSaveable { mutableStateOf(false) }
    var showNotificationSettings by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var pendingDeleteSoundId by rememberSaveable { mutableStateOf<String?>(null) }
    var renamingSoundId by rememberSaveable { mutableStateOf<String?>(null) }
    var renameText by rememberSaveable { mutableStateOf("") }
    var nameError by rememberSaveable { mutableStateOf(false) }
    val contentScroll = rememberScrollState()
    // Sheet scroll positions start over for each edited reminder and each opening.
    val settingsScroll = key(editingId, addDrawerOpen) { rememberScrollState() }
    val formScroll = key(editingId, soundPicker) { rememberScrollState() }
    val focusManager = LocalFocusManager.current
    val stacked = ReminderLayout.stackSummary(
        LocalConfiguration.current.screenWidthDp,
        LocalDensity.current.fontScale,
    )
    val owner2 = LocalLifecycleOwner.current
    // Checking again on every resume lets changes made in system settings, such as notification
    // permission, show up on return. The observer is removed on dispose and rebound when the
    // lifecycle owner or model changes.
    DisposableEffect(owner2, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.refreshSystemState()
            }
        }
        owner2.lifecycle.addObserver(observer)
        onDispose { owner2.lifecycle.removeObserver(observer) }
    }
    // Closes the innermost layer first: sound picker, then add drawer, then the screen. Focus is
    // cleared even while busy, but nothing closes until the work finishes.
    fun close() {
        focusManager.clearFocus()
        if (uiState.busy) return
        when {
            soundPicker -> {
                soundPicker = false
                model.dismissError()
            }
            addDrawerOpen -> {
                addDrawerOpen = false
                model.dismissError()
            }
            else -> onBack()
        }
    }
    fun systemNotifications() {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    val importedSound = uiState.importedSoundId
    // Keyed on the imported id, so each new import selects that sound once, closes the picker and
    // is consumed.
    LaunchedEffect(importedSound) {
        uiState.importedSoundId?.let {
            soundId = it
            soundPicker = false
            model.consumeImported()
        }
    }
    // A denied permission saves nothing and offers the system notification settings instead. While
    // busy the result is ignored, so one request cannot start a second save. The drawer closes
    // right after save is requested, without waiting for the outcome.
    fun applyPermissionResult(granted: Boolean) {
        if (!granted) {
            showNotificationSettings = true
            return
        }
        if (uiState.busy) return
        model.save(editingId, name, repeatAllDay, hour, minute, days, soundId, hapticMorning)
        addDrawerOpen = false
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { applyPermissionResult(it) }
    // OpenDocument returns null when the picker is cancelled, so nothing is imported.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri?.let { model.importSound(it.toString()) }
    }
    // Shared by the screen itself and both sheets: (inSheet, pickingSound, modifier).
    val content: @Composable (Boolean, Boolean, Modifier) -> Unit = { inSheet, pickingSound, modifier ->
        ReminderContent(
            uiState,
            if (pickingSound) formScroll else if (inSheet) settingsScroll else contentScroll,
            permissionLauncher,
            documentLauncher,
            { close() },
            stacked,
            context,
            inSheet,
            pickingSound,
            modifier,
        )
    }

    // Back gestures are disabled while busy, which matches close() refusing to act.
    PredictiveBackSurface(enabled = !uiState.busy) {
        MonauraBackHandler { close() }
        Surface(
            modifier = Modifier.fillMaxSize().financeAmbientCanvas(),
            color = Color.Transparent,
        ) {
            content(false, false, Modifier.fillMaxSize().safeDrawingPadding())
        }
    }
    if (addDrawerOpen) {
        // Hiding is refused while busy, so the sheet cannot be swiped or tapped away during an
        // operation.
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !uiState.busy },
        )
        ModalBottomSheet(
            onDismissRequest = {
                focusManager.clearFocus()
                if (!uiState.busy) {
                    // Dismissing the add drawer also closes the sound picker stacked over it.
                    soundPicker = false
                    addDrawerOpen = false
                    model.dismissError()
                }
            },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.background,
            dragHandle = null,
        ) {
            // The sheet is capped at 94% of the available height.
            content(true, false, Modifier.fillMaxHeight(0.94f))
        }
    }
    if (soundPicker) {
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !uiState.busy },
        )
        ModalBottomSheet(
            onDismissRequest = {
                if (!uiState.busy) {
                    soundPicker = false
                    model.dismissError()
                }
            },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.background,
            dragHandle = null,
        ) {
            content(true, true, Modifier.fillMaxHeight(0.94f))
        }
    }
    if (showNotificationSettings) {
        AlertDialog(
            onDismissRequest = { showNotificationSettings = false },
            confirmButton = {
                TextButton(onClick = {
                    showNotificationSettings = false
                    systemNotifications()
                }) { Text(stringResource(R.string.reminder_action_notifications)) }
            },
            dismissButton = { TextButton(onClick = { showNotificationSettings = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.reminder_notifications_title)) },
            text = { Text(stringResource(R.string.reminder_notifications_settings)) },
        )
    }
    // The rename dialog shows the repository error inline in its supporting text, so the general
    // error dialog stays hidden while it is open.
    if (uiState.error && renamingSoundId == null) {
        AlertDialog(
            onDismissRequest = { model.dismissError() },
            confirmButton = { TextButton(onClick = { model.dismissError() }) { Text(stringResource(R.string.action_close)) } },
            title = { Text(stringResource(R.string.reminder_error_title)) },
            text = { Text(stringResource(R.string.reminder_error_detail)) },
        )
    }
    // One dialog serves both deletes. A pending sound id takes precedence over the slot when both
    // are set.
    if (pendingDeleteSlot || pendingDeleteSoundId != null) {
        AlertDialog(
            onDismissRequest = { pendingDeleteSlot = false; pendingDeleteSoundId = null },
            confirmButton = {
                TextButton(onClick = {
                    if (!uiState.busy) {
                        val deleteSoundId = pendingDeleteSoundId
                        if (deleteSoundId != null) {
                            model.deleteSound(deleteSoundId)
                            // The form falls back to the default sound if the selected one is
                            // deleted.
                            if (soundId == deleteSoundId) soundId = "system_default"
                        } else {
                            model.delete(editingId)
                            addDrawerOpen = false
                        }
                        pendingDeleteSlot = false
                        pendingDeleteSoundId = null
                    }
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteSlot = false; pendingDeleteSoundId = null }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(if (pendingDeleteSlot) R.string.reminder_delete_slot else R.string.reminder_delete_confirm)) },
            text = {
                Text(
                    if (pendingDeleteSoundId != null) {
                        // If the sound is no longer in the snapshot, the name is left empty.
                        stringResource(
                            R.string.reminder_delete_sound_detail,
                            uiState.snapshot?.sounds?.firstOrNull { it.id == pendingDeleteSoundId }?.name ?: "",
                        )
                    } else {
                        // The time text and days are joined with " · ". Blank parts are dropped,
                        // so empty days leave just the time with no trailing separator.
                        listOf(timeText(hour, minute), days)
                            .filter(String::isNotBlank)
                            .joinToString(" · ")
                    },
                )
            },
        )
    }
    if (renamingSoundId != null) {
        // Typed input is capped at 100 characters. Blank or whitespace-only text only flags
        // nameError, and saved names are trimmed.
        AlertDialog(
            onDismissRequest = { renamingSoundId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val id = renamingSoundId
                        if (renameText.isBlank()) {
                            nameError = true
                        } else if (id != null) {
                            model.renameSound(id, renameText.trim())
                        }
                    },
                    enabled = !uiState.busy,
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = { TextButton(onClick = { renamingSoundId = null }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.reminder_sound_rename)) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it.take(100); nameError = false },
                    label = { Text(stringResource(R.string.reminder_name_label)) },
                    supportingText = {
                        when {
                            // A missing name takes priority over a repository error.
                            nameError -> Text(stringResource(R.string.reminder_name_required))
                            uiState.error -> Text(stringResource(R.string.reminder_error_detail))
                        }
                    },
                    isError = nameError || uiState.error,
                )
            },
        )
    }
}
