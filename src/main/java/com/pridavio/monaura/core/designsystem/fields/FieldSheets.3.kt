package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.pridavio.monaura.core.model.CurrencyCode

@Composable
fun CurrencyPickerSheet(
    title: String,
    selectedId: String?,
    onSelected: (CurrencyCode) -> Unit,
    onDismiss: () -> Unit,
    options: List<CurrencyCode> = CurrencyCode.entries
) {
    FieldSheet(onDismiss = onDismiss) {
        FieldSheetTitle(title = title, onDismiss = onDismiss)
        LazyVerticalGrid(
            // Large font scales get a single column so the entries stay readable.
            columns = GridCells.Fixed(if (LocalDensity.current.fontScale >= 1.5f) 1 else 2),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp),
            contentPadding = PaddingValues(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Enum names are unique, so keying by name gives stable, non-duplicate item keys.
            items(options, key = { it.name }) { option ->
                CurrencyPickerItem(
                    option = option,
                    selectedId = selectedId,
                    onSelected = onSelected,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

@Composable
fun NoteEditorSheet(note: String, onNoteChanged: (String) -> Unit, onDismiss: () -> Unit) {
    // Saving with TextFieldValue.Saver keeps both the draft text and the cursor through
    // recreation. The initializer runs only once, so a later change to note does not reset a draft
    // in progress.
    var value by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        // The cursor starts after the existing text, e.g. a 3-character note gives TextRange(3).
        mutableStateOf(TextFieldValue(note, TextRange(note.length)))
    }

    // Hands the length-limited note back and closes the sheet.
    fun commit() {
        // The length limit is applied only here, so the field may hold longer text until the note
        // is saved. The note is handed back before the sheet closes.
        onNoteChanged(limitTransactionNote(value.text))
        onDismiss()
    }

    // Dismissing the sheet any other way than Save drops the draft, because onDismiss does not
    // commit.
    FieldSheet(onDismiss = onDismiss) {
        FieldSheetTitle("メモ", onDismiss = onDismiss, showBack = false)
        StackedTransactionInputSheetSpacer()

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 20.dp)
        ) {
            // The weight lets the label take the spare width, so the Save button keeps its size at
            // the end of the row.
            Text(
                text = LocalTransactionCopy.current.description,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { commit() }) { Text("保存") }
        }

        StackedTransactionInputSheetSpacer()
        TransactionNoteField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(24.dp))
    }
}
