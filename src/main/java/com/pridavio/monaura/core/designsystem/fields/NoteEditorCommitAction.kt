/*
 * Wraps the note commit step as a () -> Unit. Each invoke passes both callbacks and the live input
 * state to noteEditorSheetCommit, so it reads the text current at that moment.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class NoteEditorCommitAction(
    private val onNoteChanged: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val input: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        noteEditorSheetCommit(
            onNoteChanged = onNoteChanged,
            onDismiss = onDismiss,
            input = input,
        )
    }
}
