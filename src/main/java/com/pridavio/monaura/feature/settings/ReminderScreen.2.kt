package com.pridavio.monaura.feature.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pridavio.monaura.core.domain.ReminderSlot
import java.util.UUID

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
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Resume also follows a return from the system notification settings.
            model.refresh()
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            model.stopPreview()
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Leaving composition need not pause the lifecycle, so the preview is also stopped here.
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        model.stopPreview()
    }
}

// Loads the given slot into the editor, or defaults for a new slot when it is null.
private fun edit(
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
    // A new slot gets a random UUID id and defaults of 20:00, empty label, "system_default" sound
    // and enabled.
    setIsNew(isNewState, slot == null)
    setSlotId(slotIdState, slot?.id ?: UUID.randomUUID().toString())
    setHour(hourState, slot?.hour ?: 20)
    setMinute(minuteState, slot?.minute ?: 0)
    setLabel(labelState, slot?.label ?: "")
    setSoundId(soundIdState, slot?.soundId ?: "system_default")
    setEnabled(enabledState, slot?.enabled ?: true)
    setDialogOpen(dialogOpenState, true)
}

/**
 * Builds the slot from the editor fields, with the label trimmed, and saves it into the current
 * settings.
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
    // Without a loaded snapshot nothing is saved and the editor stays open.
    val settings = readUiState(uiState).snapshot?.settings ?: return
    val slot = ReminderSlot(
        getSlotId(slotIdState),
        getHour(hourState),
        getMinute(minuteState),
        getLabel(labelState).trim(),
        getSoundId(soundIdState),
        getEnabled(enabledState),
    )
    // A new slot is appended; an existing one is replaced by id in place, keeping list order, and
    // an unknown id leaves the list unchanged.
    val slots = if (getIsNew(isNewState)) {
        settings.slots + slot
    } else {
        settings.slots.map { if (it.id == getSlotId(slotIdState)) slot else it }
    }
    // The editor closes only from the save callback.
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
    val action = getPendingAction(pendingActionState)
    // Cleared before the snapshot check, so an action is never replayed by a later result even
    // when this call returns early.
    setPendingAction(pendingActionState, "")
    val settings = readUiState(uiState).snapshot?.settings ?: return
    // A pending save always runs, granted or not; a denial only adds the permission dialog
    // afterwards.
    if (action == "save") {
        saveDraft(
            model, uiState, slotIdState, hourState, minuteState, labelState, soundIdState,
            enabledState, isNewState, dialogOpenState,
        )
    } else if (granted) {
        if (action == "global") {
            model.save(settings.copy(true))
        } else if (action.startsWith("slot:")) {
            val slots = settings.slots.map {
                // Only the slot whose id follows the "slot:" prefix is enabled; the others are
                // kept as they are.
                if (it.id == action.removePrefix("slot:")) it.copy(enabled = true) else it
            }
            model.save(settings.copy(slots = slots))
        }
    }
    // Shown after the pending action has been handled, including after a save.
    if (!granted) {
        setPermissionDialogOpen(permissionDialogOpenState, true)
    }
}

private fun authorize(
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
    // Stored first because the result can arrive later through the launcher callback, which reads
    // it from this state.
    setPendingAction(pendingActionState, action)
    // When the snapshot already reports notifications allowed, no system request is made.
    if (readUiState(uiState).snapshot?.notificationsAllowed == true) {
        applyPermissionResult(
            model, pendingActionState, uiState, slotIdState, hourState, minuteState, labelState,
            soundIdState, enabledState, isNewState, dialogOpenState, permissionDialogOpenState, true,
        )
        return
    }
    // The runtime notification permission exists only from API 33; 0 is
    // PackageManager.PERMISSION_GRANTED.
    if (Build.VERSION.SDK_INT >= 33 &&
        context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
    ) {
        launcher.launch("android.permission.POST_NOTIFICATIONS")
        return
    }
    // Reached below API 33 or when the permission is held but the snapshot does not report
    // notifications allowed; both are treated as denied.
    applyPermissionResult(
        model, pendingActionState, uiState, slotIdState, hourState, minuteState, labelState,
        soundIdState, enabledState, isNewState, dialogOpenState, permissionDialogOpenState, false,
    )
}

// Closes the innermost open layer first: time picker, then editor, then the screen.
private fun close(
    focusManager: FocusManager,
    model: ReminderViewModel,
    onBack: () -> Unit,
    uiState: State<ReminderUiState>,
    timePickerOpenState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>,
) {
    // While busy, back does nothing, so no layer closes mid-operation.
    if (readUiState(uiState).busy) {
        return
    }
    // Focus is cleared and the preview stopped even when only the time picker closes.
    focusManager.clearFocus()
    model.stopPreview()
    if (getTimePickerOpen(timePickerOpenState)) {
        setTimePickerOpen(timePickerOpenState, false)
        return
    }
    if (getDialogOpen(dialogOpenState)) {
        setDialogOpen(dialogOpenState, false)
        return
    }
    onBack()
}

/**
 * Opens the system notification settings page for this app's package.
 */
internal fun systemNotifications(context: Context) {
    context.startActivity(
        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", context.packageName),
    )
}
