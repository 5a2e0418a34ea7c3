package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.R

/**
 * Note editor sheet body: a multi-line field with a character counter. The title's action saves
 * the note and closes the sheet.
 */
@Composable
private fun ColumnScope.noteEditorSheetBody(
    onBack: () -> Unit,
    onSave: (String?) -> Unit,
    state: MutableState<TextFieldValue>,
) {
    val title = stringResource(R.string.field_note_label)

    fun saveNote() {
        // A blank or whitespace-only note is saved as null rather than an empty string. The note
        // is saved before onBack runs.
        onSave(state.value.text.ifBlank { null })
        onBack()
    }
    FieldSheetTitle(
        title = title,
        onBack = onBack,
        onAction = ::saveNote,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BasicTextField(
            value = state.value,
            onValueChange = { nextValue ->
                // Only limit the note once IME composition has finished.
                val limitedValue = if (nextValue.composition == null) {
                    val limitedText = limitTransactionNote(nextValue.text)
                    // The limited text can be shorter than the incoming text. Both selection ends
                    // are clamped so the cursor never points past the end.
                    nextValue.copy(
                        text = limitedText,
                        selection = TextRange(
                            nextValue.selection.start.coerceAtMost(limitedText.length),
                            nextValue.selection.end.coerceAtMost(limitedText.length),
                        ),
                    )
                } else {
                    // While the IME is composing, the value passes through untouched so the
                    // composing region stays intact. Until composition ends, the text may exceed
                    // the limit.
                    nextValue
                }
                state.value = limitedValue
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 180.dp, max = 252.dp)
                .background(
                    color = MaterialTheme.colorScheme.surface,
                    shape = EntrySheetPanelShape,
                )
                .border(
                    width = 0.8.dp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                    shape = EntrySheetPanelShape,
                )
                .padding(16.dp),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                lineHeight = 22.sp,
            ),
            minLines = 6,
            maxLines = 8,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder appears only for truly empty text. Whitespace alone hides
                    // it.
                    if (state.value.text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.field_note_placeholder),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                            fontSize = 17.sp,
                            lineHeight = 22.sp,
                        )
                    }
                    // The inner field is drawn after the placeholder, so the cursor and text sit
                    // on top of it.
                    innerTextField()
                }
            },
        )
        // The counter uses transactionNoteLength rather than text.length. It switches to
        // actionGold once the count reaches 100 or more.
        Text(
            text = "${transactionNoteLength(state.value.text)} / 100",
            modifier = noteEditorCounterModifier,
            color = if (transactionNoteLength(state.value.text) >= 100) {
                actionGold
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = 11.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.End,
        )
    }
    Spacer(modifier = Modifier.height(20.dp))
}

private val EntrySheetPanelShape = RoundedCornerShape(MonauraRadii.panel)

private val noteEditorCounterModifier = Modifier
    .fillMaxWidth()
    .padding(horizontal = 4.dp)
