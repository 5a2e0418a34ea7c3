package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pridavio.monaura.core.designsystem.MonauraDialogSystemBars
import com.pridavio.monaura.core.designsystem.PredictiveBackSurface
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.localProUi
import com.pridavio.monaura.core.domain.TransactionTagOption
import java.time.ZonedDateTime

// Moves the date picker to the day and month of [time], bumps the picker version
// and copies the hour and minute of [time] into the time fields.
private fun dateTimePickerSheetQuickDate(
    state: DatePickerState,
    time: ZonedDateTime,
    state1: MutableIntState,
    state2:
    MutableState<Int>,
    state3:
    MutableState<Int>,
) {
    val date: java.time.LocalDate = time.toLocalDate()

    state.selectedDateMillis = transactionDatePickerMillis(date)
    // The displayed month starts on day 1, so day 17 becomes day 1 of the same month.
    val date1: java.time.LocalDate = time.toLocalDate().withDayOfMonth(1)

    state.displayedMonthMillis = transactionDatePickerMillis(date1)
    // The version is bumped on every quick pick, even when the date is unchanged.
    setDateTimePickerSheetVersion(state1, dateTimePickerSheetVersion(state1) + 1)
    setDateTimePickerSheetHour(state2, time.hour)
    setDateTimePickerSheetMinute(state3, time.minute)
}

@Composable
fun TagPickerSheet(
    tags: List<TransactionTagOption>,
    selectedIds: Set<String>,
    isCreating: Boolean,
    error: String?,
    onCreate: (String, String, (String) -> Unit) -> Unit,
    editor: @Composable (
        name: String,
        error: String?,
        onChange: (String, String) -> Unit,
        onCreate: () -> Unit,
    ) -> Unit,
    onDone: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val ui = localProUi.current
    val query = rememberSaveable { mutableStateOf("") }
    // Saved state holds the set as an ArrayList; restoring through toSet drops any duplicates.
    val saver = Saver<Set<String>, ArrayList<String>>(
        save = { ArrayList(it) },
        restore = { it.toSet() },
    )
    // The draft is seeded from selectedIds only on first composition; later changes to selectedIds
    // do not reset it, and it survives recreation through the saver.
    val draft = rememberSaveable(stateSaver = saver) { mutableStateOf(selectedIds) }
    val creating = rememberSaveable { mutableStateOf(false) }
    // Filtering, exact matching and the creator all use the trimmed text, while the saved query
    // keeps what was typed.
    val trimmedQuery = tagPickerSheetQuery(query).trim()
    val filtered = filterTransactionTags(tags, trimmedQuery)
    val exact = exactTransactionTag(tags, trimmedQuery)
    FieldSheet(onDismiss = onDismiss) {
        TagPickerSheetContent(
            onDismiss,
            onDone,
            draft,
            isCreating,
            query,
            trimmedQuery,
            exact,
            ui,
            tags,
            onCreate,
            error,
            filtered,
            creating,
        )
    }
    // The creator opens as a full-screen dialog over the sheet.
    if (tagPickerSheetCreating(creating)) {
        Dialog(
            // The creator stays open while a tag is being created.
            onDismissRequest = { if (!isCreating) setTagPickerSheetCreating(creating, false) },
            properties = DialogProperties(
                decorFitsSystemWindows = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            MonauraDialogSystemBars()
            // Back is disabled while a tag is being created, in line with the dismiss guard above.
            PredictiveBackSurface(
                enabled = !isCreating,
                fullScreen = true,
            ) {
                TagPickerSheetCreator(
                    isCreating,
                    creating,
                    editor,
                    trimmedQuery,
                    error,
                    onCreate,
                    draft,
                    query,
                )
            }
        }
    }
}

// --- Tag picker ----------------------------------------------------------------------------

// Routes the add through the Pro limit check when one is provided.
private fun tagPickerSheetAddTag(
    ui: ProUi?,
    tags: List<TransactionTagOption>,
    onCreate: () -> Unit,
) {
    // Without a ProUi there is no limit check and onCreate runs at once.
    if (ui != null) ui.addition(tags.size, 3, onCreate) else onCreate()
}

private fun tagPickerSheetQuery(state: MutableState<String>): String {
    return state.value
}

private fun tagPickerSheetDraft(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun setTagPickerSheetCreating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun tagPickerSheetCreating(state: MutableState<Boolean>): Boolean {
    return state.value
}
