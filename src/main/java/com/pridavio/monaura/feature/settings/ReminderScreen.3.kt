package com.pridavio.monaura.feature.settings

import android.content.Context
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import com.pridavio.monaura.core.domain.ReminderPlan
import com.pridavio.monaura.core.domain.ReminderSnapshot
import com.pridavio.monaura.core.domain.ReminderSound

/**
 * Both the Android view tree and Compose track focus, so both are cleared.
 */
private fun finishInput(view: View, manager: FocusManager) {
    view.rootView.clearFocus()
    manager.clearFocus()
}

// Without validation the form goes back to editing; otherwise the draft is saved,
// going through authorization first when a valid form has reminders enabled.
private fun onSaveClick(
    validate: Boolean,
    view: View,
    manager: FocusManager,
    draftName: MutableState<String>,
    previewing: MutableState<Boolean>,
    cursorStart: MutableIntState,
    cursorEnd: MutableIntState,
    draftSoundId: MutableState<String>,
    draftSoundName: MutableState<String>,
    formValid: MutableState<Boolean>,
    showError: MutableState<Boolean>,
    uiState: State<ReminderUiState>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    authPending: MutableState<Boolean>,
    model: ReminderViewModel,
    saveRequested: MutableState<Boolean>
) {
    // Focus is dropped before branching, so every path, including the return to editing, starts
    // without an active text field.
    finishInput(view, manager)
    when {
        !validate -> edit(
            draftName = draftName,
            previewing = previewing,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
            draftSoundId = draftSoundId,
            draftSoundName = draftSoundName,
            formValid = formValid,
            showError = showError,
            soundId = null
        )

        // An invalid form takes the same saveDraft path as the final branch. This check only keeps
        // it out of authorize, so it must stay ahead of the enabled check.
        !isFormValid(formValid) -> saveDraft(
            model = model,
            uiState = uiState,
            previewing = previewing,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
            draftSoundId = draftSoundId,
            draftSoundName = draftSoundName,
            formValid = formValid,
            draftName = draftName,
            showError = showError
        )

        // Only an explicit true asks for authorization. A null snapshot or null settings falls
        // through to a plain save.
        readUiState(uiState).snapshot?.settings?.enabled == true -> authorize(
            context = context,
            launcher = launcher,
            authPending = authPending,
            uiState = uiState,
            model = model,
            previewing = previewing,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
            draftSoundId = draftSoundId,
            draftSoundName = draftSoundName,
            formValid = formValid,
            draftName = draftName,
            showError = showError,
            saveRequested = saveRequested,
            source = "save"
        )

        else -> saveDraft(
            model = model,
            uiState = uiState,
            previewing = previewing,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
            draftSoundId = draftSoundId,
            draftSoundName = draftSoundName,
            formValid = formValid,
            draftName = draftName,
            showError = showError
        )
    }
}

@Composable
private fun ColumnScope.builtInSounds(
    snapshot: ReminderSnapshot,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>,
    model: ReminderViewModel,
    uiState: State<ReminderUiState>
) {
    // The divider goes only between rows, so an empty list draws nothing and one row draws no
    // divider.
    ReminderPlan.builtInSounds.forEachIndexed { index, soundId ->
        if (index > 0) {
            ReminderDivider()
        }
        val rowName = reminderSoundName(soundId, snapshot)
        val rowSelected = soundId == readSelectedSound(selectedSoundId)
        // Rows stay disabled while the state reports busy, so selection cannot change
        // mid-operation.
        val rowEnabled = !readUiState(uiState).busy
        val rowOnSelect = {
            selectBuiltInSound(
                soundId = soundId,
                model = model,
                selectedSoundId = selectedSoundId,
                previewing = previewing
            )
        }
        // Previewing plays the sound without changing the selection.
        val rowOnPreview = { model.preview(soundId) }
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
 * Picking a sound ends any running preview, so the previewing flag never outlives the selection
 * change.
 */
private fun selectBuiltInSound(
    soundId: String,
    model: ReminderViewModel,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>
) {
    setSelectedSound(selectedSoundId, soundId)
    setPreviewing(previewing, false)
    model.stopPreview()
}

@Composable
private fun ColumnScope.customSounds(
    snapshot: ReminderSnapshot,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>,
    model: ReminderViewModel,
    draftSoundName: MutableState<String>,
    draftSoundId: MutableState<String>,
    showError: MutableState<Boolean>,
    pendingSoundId: MutableState<String>,
    uiState: State<ReminderUiState>
) {
    // Unlike built-in rows, custom rows also offer edit and pending actions. Pending only records
    // the id and acts on nothing else.
    snapshot.sounds.forEachIndexed { index, sound ->
        if (index > 0) {
            ReminderDivider()
        }
        SoundRow(
            id = sound.id,
            name = sound.name,
            selected = sound.id == readSelectedSound(selectedSoundId),
            enabled = !readUiState(uiState).busy,
            onSelect = {
                selectCustomSound(
                    sound = sound,
                    model = model,
                    selectedSoundId = selectedSoundId,
                    previewing = previewing
                )
            },
            onPreview = { previewCustomSound(model = model, sound = sound) },
            onEdit = {
                editCustomSound(
                    sound = sound,
                    model = model,
                    draftSoundName = draftSoundName,
                    draftSoundId = draftSoundId,
                    showError = showError
                )
            },
            onPending = { setPendingSoundId(pendingSoundId, sound.id) }
        )
    }
}

/**
 * This mirrors selectBuiltInSound: the selection changes, then previewing is cleared and playback
 * stops.
 */
private fun selectCustomSound(
    sound: ReminderSound,
    model: ReminderViewModel,
    selectedSoundId: MutableState<String>,
    previewing: MutableState<Boolean>
) {
    setSelectedSound(selectedSoundId, sound.id)
    setPreviewing(previewing, false)
    model.stopPreview()
}

private fun previewCustomSound(model: ReminderViewModel, sound: ReminderSound) {
    model.preview(sound.id)
}

/**
 * Loading a sound into the draft leaves the current selection untouched. It clears the error shown
 * on screen and the one held by the model.
 */
private fun editCustomSound(
    sound: ReminderSound,
    model: ReminderViewModel,
    draftSoundName: MutableState<String>,
    draftSoundId: MutableState<String>,
    showError: MutableState<Boolean>
) {
    setDraftSoundName(draftSoundName, sound.name)
    setDraftSoundId(draftSoundId, sound.id)
    setShowError(showError, false)
    model.dismissError()
}
