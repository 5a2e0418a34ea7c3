/*
 * Provides the modal bottom sheets that edit a transaction's fields: pickers for accounts,
 * categories, currencies, date and time, and tags, plus a note editor and an image manager. Each
 * sheet is hosted in FieldSheet, which draws the ambient background and drag handle, and starts
 * with FieldSheetTitle for its cancel and done actions. Callers keep the committed values and
 * learn of changes through callbacks. Drafts such as the note text, picked time, tag selection and
 * capture path live in rememberSaveable state, so they survive recreation while the sheet is open.
 * Adding tags or images goes through ProUi.addition when a ProUi is provided. Plain helpers at the
 * end filter tags, find an exact tag match and format account balances.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.pridavio.monaura.core.designsystem.fields

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.EntityMediaImage
import com.pridavio.monaura.core.designsystem.FinanceAmbientStyle
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.MonauraActionColors
import com.pridavio.monaura.core.designsystem.MonauraDialogSystemBars
import com.pridavio.monaura.core.designsystem.MonauraFieldTopAppBar
import com.pridavio.monaura.core.designsystem.MonauraNotice
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.MonauraSearchField
import com.pridavio.monaura.core.designsystem.PredictiveBackSurface
import com.pridavio.monaura.core.designsystem.ProQuotaLabel
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.R
import com.pridavio.monaura.core.designsystem.TransactionMediaStore
import com.pridavio.monaura.core.designsystem.financeAmbientCanvas
import com.pridavio.monaura.core.domain.TransactionAccountOption
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import com.pridavio.monaura.core.designsystem.categoryEntityColor
import androidx.compose.material3.FilterChip
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.domain.randomTagColor
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.currencyFractionDigits
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Currency
import java.util.Locale


/**
 * Reads the current theme's primary colour on every access, so it can only be read during
 * composition.
 */
internal val ActionGold: Color
    @Composable get() = MaterialTheme.colorScheme.primary

/**
 * Shows the accounts in a capped list inside FieldSheet and works in two modes. When multiple is
 * false, the selection is built from selectedId alone, there is no "all accounts" row and no done
 * action, and each tap only calls onSelected, leaving the caller to close the sheet. When multiple
 * is true, selectedIds drives the marks, the all row calls onSelectAll, and done calls onDismiss.
 * onCancel defaults to onDismiss, so cancel and dismiss do the same thing unless a caller passes
 * its own handler.
 */
@Composable
fun AccountPickerSheet(
    title: String,
    accounts: List<TransactionAccountOption>,
    selectedId: String? = null,
    selectedIds: Set<String> = emptySet(),
    multiple: Boolean = false,
    allSelected: Boolean = false,
    onSelectAll: () -> Unit = {},
    onSelected: (TransactionAccountOption) -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit = onDismiss
) {
    // The semantics blocks in accountPickerSheetItems run outside composition and cannot call
    // stringResource, so their descriptions are resolved here and passed in as plain strings.
    val selectedLabel = stringResource(R.string.field_selected)
    val allAccountsLabel = stringResource(R.string.field_all_accounts)
    val lastFourLabel = stringResource(R.string.account_card_last_four)

    FieldSheet(onDismiss) {
        // The dismiss action is only offered when several accounts can be picked.
        FieldSheetTitle(title, onCancel, onDone = onDismiss.takeIf { multiple })

        // The list is capped at 560dp, so a long account list scrolls inside the sheet instead of
        // stretching it.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .testTag("field.account.list"),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // In single mode, setOfNotNull turns a null selectedId into an empty set, so no row is
            // marked. keyPrefix "field" gives each row a test tag such as field.account.<id>.
            accountPickerSheetItems(
                showAll = multiple,
                accounts = accounts,
                allContentDescription = allAccountsLabel,
                allSelected = allSelected,
                selectedDescription = selectedLabel,
                onAllClick = onSelectAll,
                selectedIds = if (multiple) selectedIds else setOfNotNull(selectedId),
                onAccountClick = onSelected,
                keyPrefix = "field",
                itemDescription = lastFourLabel
            )
        }
    }
}


// List content of the account picker: optional "all accounts" row, empty notice, then one row per account.
private fun LazyListScope.accountPickerSheetItems(
    showAll: Boolean,
    allSelected: Boolean,
    selectedIds: Set<String>,
    accounts: List<TransactionAccountOption>,
    onAccountClick: (TransactionAccountOption) -> Unit,
    keyPrefix: String,
    allContentDescription: String,
    itemDescription: String,
    selectedDescription: String,
    onAllClick: () -> Unit,
) {
    // The all row exists only in multi-select mode. Its selected state comes entirely from
    // allSelected, not from selectedIds.
    if (showAll) {
        item {
            // ContentSurface handles touch taps. clearAndSetSemantics replaces the semantics of
            // the inner text and icon, so assistive services see one radio-button node. Its
            // onClick repeats onAllClick and returns true to report the action as handled.
            ContentSurface(
                onClick = onAllClick,
                shape = EntrySheetPanelShape,
                color = MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("field.account.all")
                    .clearAndSetSemantics {
                        contentDescription = allContentDescription
                        selected = allSelected
                        role = Role.RadioButton
                        // When the row is not selected, an empty state description is set, so only
                        // the selected state is announced.
                        stateDescription = if (allSelected) {
                            selectedDescription
                        } else {
                            ""
                        }
                        onClick { onAllClick(); true }
                    },
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .heightIn(min = 44.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label turns ActionGold while everything is selected and uses onSurface
                    // otherwise.
                    Text(
                        stringResource(R.string.field_all_accounts),
                        modifier = Modifier.weight(1f),
                        color = if (allSelected) {
                            ActionGold
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    )
                    // The icon is always tinted ActionGold and switches between a filled check
                    // circle and an empty radio circle.
                    Icon(
                        imageVector = if (allSelected) {
                            Icons.Rounded.CheckCircle
                        } else {
                            Icons.Rounded.RadioButtonUnchecked
                        },
                        contentDescription = null,
                        tint = ActionGold,
                    )
                }
            }
        }
    }
    // This notice is added after the all row, not instead of it. In multi mode with no accounts,
    // the sheet shows the all row followed by the notice.
    if (accounts.isEmpty()) {
        item {
            MonauraNotice(
                message = stringResource(R.string.field_accounts_empty),
                icon = Icons.Rounded.AccountCircle,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // Rows are keyed by account.id. The ids must be unique within the list, because LazyColumn
    // rejects duplicate keys.
    items(
        items = accounts,
        key = { account -> account.id },
    ) { account ->
        val selected = account.id in selectedIds
        // Each account row gets the same single-node semantics as the all row, and its onClick
        // reports the tapped account.
        ContentSurface(
            onClick = { onAccountClick(account) },
            shape = EntrySheetPanelShape,
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("${keyPrefix}.account.${account.id}")
                .clearAndSetSemantics {
                    // If itemDescription is empty, only the name is read. Otherwise, a name Wallet
                    // with description D is read as "Wallet: D".
                    contentDescription = if (itemDescription.isEmpty()) {
                        account.name
                    } else {
                        "${account.name}: $itemDescription"
                    }
                    // The local val selected shadows the semantics property, so this.selected is
                    // needed to assign the property and not the local value.
                    this.selected = selected
                    role = Role.RadioButton
                    stateDescription = if (selected) {
                        selectedDescription
                    } else {
                        ""
                    }
                    onClick { onAccountClick(account); true }
                },
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.AccountCircle,
                    contentDescription = null,
                    tint = ActionGold,
                )
                Text(
                    text = account.name,
                    modifier = Modifier.weight(1f)
                )
                // Unlike the all row, an unselected account shows no icon at all; only selected
                // rows get the check circle.
                if (selected) {
                    Icon(
                        imageVector = Icons.Rounded.CheckCircle,
                        contentDescription = null,
                        tint = ActionGold,
                    )
                }
            }
        }
    }
}

/**
 * Picks one category: a type switch unless lockedType fixes it, then the top-level categories of
 * that type, each followed by its children. Tapping a row reports it; the sheet stays for the
 * caller to close.
 */
@Composable
fun CategoryPickerSheet(
    title: String,
    categories: List<ManagedCategory>,
    lockedType: ManagedCategoryType?,
    expense: String,
    income: String,
    emptyMessage: String,
    onSelect: (ManagedCategory) -> Unit,
    onDismiss: () -> Unit,
    type: ManagedCategoryType = ManagedCategoryType.EXPENSE,
) {
    // Seeded once: lockedType wins over type. The choice survives recreation, but later changes to
    // the type argument are not picked up.
    var selectedType by rememberSaveable { mutableStateOf(lockedType ?: type) }
    // Recomputed on every recomposition. It keeps only categories of the chosen type that have no
    // parent, sorted by ascending sortOrder.
    val topLevel = categories.filter { it.type == selectedType && it.parentId == null }.sortedBy { it.sortOrder }
    FieldSheet(onDismiss = onDismiss) {
        FieldSheetTitle(title, onCancel = onDismiss)
        // The expense/income switch is shown only when no type is locked. With a locked type,
        // selectedType stays at lockedType.
        if (lockedType == null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One chip is created per enum entry. INCOME gets the income label, and every
                // other entry gets the expense label.
                ManagedCategoryType.entries.forEach { option ->
                    FilterChip(
                        selected = selectedType == option,
                        onClick = { selectedType = option },
                        label = { Text(if (option == ManagedCategoryType.INCOME) income else expense) },
                    )
                }
            }
        }
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 560.dp),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The empty notice depends only on the top-level categories of the selected type. A
            // type with children but no parents still shows it.
            if (topLevel.isEmpty()) {
                item { MonauraNotice(message = emptyMessage, icon = Icons.Rounded.LocalOffer, modifier = Modifier.fillMaxWidth()) }
            }
            // Each parent adds its own items block: the parent first, then its direct children in
            // sortOrder. Children are matched only by parentId, not by type, and nothing below the
            // first child level is listed. All blocks share one LazyColumn, so every category id
            // must be unique across them.
            topLevel.forEach { parent ->
                val children = categories.filter { it.parentId == parent.id }.sortedBy { it.sortOrder }
                // Child rows are indented 24dp, while top-level rows start flush. Tapping either
                // kind only calls onSelect.
                items(listOf(parent) + children, key = { it.id }) { category ->
                    ContentSurface(
                        onClick = { onSelect(category) },
                        modifier = Modifier.fillMaxWidth().padding(start = if (category.parentId == null) 0.dp else 24.dp),
                        shape = EntrySheetPanelShape,
                    ) {
                        Row(
                            Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CategoryEntityIcon(
                                value = category.icon,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = categoryEntityColor(category.color, ActionGold),
                                customIconPath = category.customIconPath,
                            )
                            Text(category.name, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A thin wrapper over MonauraFieldTopAppBar that supplies localized cancel and done descriptions.
 * onDone is passed on as given, including null, and enabled is passed as doneEnabled.
 */
@Composable
fun FieldSheetTitle(
    title: String,
    onCancel: () -> Unit,
    onDone: (() -> Unit)? = null,
    enabled: Boolean = true,
    navigationEnabled: Boolean = true,
) {
    MonauraFieldTopAppBar(
        title = title,
        cancelDescription = stringResource(R.string.field_cancel),
        onCancel = onCancel,
        doneDescription = stringResource(R.string.field_done),
        onDone = onDone,
        doneEnabled = enabled,
        navigationEnabled = navigationEnabled,
    )
}

/**
 * The selected code is a plain String compared inside CurrencyPickerItem, and onDismiss is handed
 * to each item as well as to the sheet. options defaults to every CurrencyCode entry.
 */
@Composable
fun CurrencyPickerSheet(
    title: String,
    selectedCurrencyCode: String?,
    onSelected: (CurrencyCode) -> Unit,
    onDismiss: () -> Unit,
    options: List<CurrencyCode> = CurrencyCode.entries
) {
    FieldSheet(onDismiss = onDismiss) {
        FieldSheetTitle(title = title, onCancel = onDismiss)
        // The 34dp bottom padding keeps the last row clear of the sheet's bottom edge while the
        // grid scrolls within its 580dp cap.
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
            // Items are keyed by the enum name, which is unique for each entry.
            items(options, key = { it.name }) { option ->
                CurrencyPickerItem(
                    option = option,
                    selectedId = selectedCurrencyCode,
                    onSelected = onSelected,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

/**
 * Edits a draft copy of the note. Only the done action reports it back; cancel or dismiss drops
 * the edits.
 */
@Composable
fun NoteEditorSheet(note: String, onNoteChanged: (String) -> Unit, onDismiss: () -> Unit) {
    // TextFieldValue.Saver keeps both the text and the selection across recreation. The cursor
    // starts at the end of the existing note. The draft is seeded once, so later changes to note
    // are ignored while the sheet is open.
    val value = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(note, TextRange(note.length)))
    }

    FieldSheet(onDismiss = onDismiss) {
        // The body reports null for blank text, and orEmpty turns that into an empty string. A
        // note of three spaces is therefore saved as "".
        noteEditorSheetBody(onBack = onDismiss, onSave = { onNoteChanged(it.orEmpty()) }, state = value)
    }
}

@Composable
private fun ColumnScope.noteEditorSheetBody(
    onBack: () -> Unit,
    onSave: (String?) -> Unit,
    state: MutableState<TextFieldValue>,
) {
    // saveNote is a local function, so ::saveNote can be passed as the done action while still
    // capturing state, onSave and onBack.
    val title = stringResource(R.string.field_note_label)

    // Reports first and closes second, so the caller sees the new note before the sheet goes away.
    fun saveNote() {
        onSave(state.value.text.ifBlank { null })
        onBack()
    }
    FieldSheetTitle(
        title = title,
        onCancel = onBack,
        onDone = ::saveNote,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // BasicTextField is used so that the box, border and placeholder are drawn entirely by
        // this code.
        BasicTextField(
            value = state.value,
            onValueChange = { nextValue ->
                // Only limit the note once IME composition has finished.
                val limitedValue = if (nextValue.composition == null) {
                    // limitTransactionNote decides how the finished text is cut down. Only its
                    // result is used here.
                    val limitedText = limitTransactionNote(nextValue.text)
                    // Both ends of the selection are clamped to the new length. If the limited
                    // text has 100 characters and the cursor sat at 104, both ends become 100, so
                    // the selection never points past the text.
                    nextValue.copy(
                        text = limitedText,
                        selection = TextRange(
                            nextValue.selection.start.coerceAtMost(limitedText.length),
                            nextValue.selection.end.coerceAtMost(limitedText.length),
                        ),
                    )
                } else {
                    // While a composition is active the value passes through untouched, so the
                    // text can briefly exceed the limit until the composition is committed.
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
                    // The placeholder is drawn only when the text is empty. It sits in the same
                    // Box as the field, so the cursor appears over it.
                    if (state.value.text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.field_note_placeholder),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                            fontSize = 17.sp,
                            lineHeight = 22.sp,
                        )
                    }
                    // BasicTextField expects decorationBox to call innerTextField exactly once;
                    // leaving it out would hide the editable text.
                    innerTextField()
                }
            },
        )
        // The counter uses transactionNoteLength rather than text.length. It switches to
        // ActionGold once the count reaches 100 or more.
        Text(
            text = "${transactionNoteLength(state.value.text)} / 100",
            modifier = noteEditorCounterModifier,
            color = if (transactionNoteLength(state.value.text) >= 100) {
                ActionGold
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = 11.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.End,
        )
    }
    // Bottom spacing after the editor column, outside its 12dp arrangement.
    Spacer(modifier = Modifier.height(20.dp))
}


/**
 * Built once at file level and reused on every recomposition of the counter.
 */
private val noteEditorCounterModifier = Modifier
    .fillMaxWidth()
    .padding(horizontal = 4.dp)

/**
 * Edits a timestamp in the device's zone. The date comes from a Material DatePicker and the time
 * from InlineTimePicker, and quick-date chips set both at once. The new Instant is reported only
 * on confirm, and only if it differs.
 */
@Composable
fun DateTimePickerSheet(
    timestamp: Instant,
    onSelected: (Instant) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read on every composition. The same zone is used to split the timestamp and, on confirm, to
    // rebuild it.
    val zone = ZoneId.systemDefault()
    val initial = timestamp.atZone(zone)
    // Converts the local date of the timestamp into the millisecond form the DatePicker expects.
    // The confirm step compares the picker's value against this number.
    val initialDate = transactionDatePickerMillis(initial.toLocalDate())
    // The picker state is only initialized from initialDate. Later changes to timestamp do not
    // move it.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = initialDate)
    val hourState = rememberSaveable { mutableStateOf(initial.hour) }
    val minuteState = rememberSaveable { mutableStateOf(initial.minute) }
    // A counter, bumped on each quick-date tap, that is used as the key for re-creating the time
    // picker.
    val version = rememberSaveable { mutableIntStateOf(0) }
    // skipPartiallyExpanded makes the tall date-and-time sheet open fully, never half-way.
    FieldSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // Arguments are positional. initialDate lands in the body's hour parameter, hourState in
        // minute, minuteState in timeState, and version in today, and the body forwards them in
        // those same positions.
        dateTimePickerSheetBody(onDismiss, dateState, initialDate, hourState, initial, minuteState, onSelected, zone, version)
    }
}

// Reports a new timestamp only when date, hour or minute differ from the original one, then closes.
internal fun dateTimePickerSheetConfirm(
    pickerState: DatePickerState,
    initialDate: Long,
    local: ZonedDateTime,
    onSelected: (Instant) -> Unit,
    zone: ZoneId,
    onDismiss: () -> Unit,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
) {
    // A null picker selection falls back to initialDate, so confirming without a date keeps the
    // original day.
    val selectedMillis = pickerState.selectedDateMillis ?: initialDate
    // Example: with an original time of 14:30 on the same day, changing only the minute to 45
    // reports a new Instant. Leaving date, hour and minute as they were reports nothing. Seconds
    // and smaller units of the original are not part of the check.
    if (selectedMillis != initialDate || hourState.value != local.hour || minuteState.value != local.minute) {
        onSelected(transactionDateTime(selectedMillis, hourState.value, minuteState.value, zone))
    }
    // Dismisses in both cases, so done always closes the sheet.
    onDismiss()
}

/**
 * Small read and write wrappers for the version counter and the time states, used by
 * quickDateOnClick.
 */
private fun dateTimePickerSheetVersion(state: MutableIntState): Int = state.intValue

private fun setDateTimePickerSheetVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setDateTimePickerSheetHour(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setDateTimePickerSheetMinute(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Body of the date-time picker sheet: its title, the scrolling container, and the
// quick-date choices laid out in a column or a row depending on font scale.
@Composable
private fun ColumnScope.dateTimePickerSheetBody(
    onDismiss: () -> Unit,
    dateState: DatePickerState,
    hour: Long,
    minute: MutableState<Int>,
    initial: ZonedDateTime,
    timeState: MutableState<Int>,
    onConfirm: (Instant) -> Unit,
    zone: ZoneId,
    today: MutableIntState,
) {
    // The same stringResource as the imported one, written fully qualified.
    val title = androidx.compose.ui.res.stringResource(R.string.field_date_time)
    // The confirm lambda is remembered against every value it captures, so it is rebuilt whenever
    // one of them changes and never calls the confirm step with stale state.
    val confirm =
        remember(dateState, hour, minute, initial, timeState, onConfirm, zone, onDismiss) {
            { dateTimePickerSheetConfirm(dateState, hour, initial, onConfirm, zone, onDismiss, minute, timeState) }
        }
    // confirm serves as the done action; cancel only dismisses.
    FieldSheetTitle(title, onDismiss, confirm)
    // The body is capped at 70% of the available height and scrolls, so the calendar, time picker
    // and chips all stay reachable on short screens.
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Wraps the date and time pickers in a bordered surface using the finance radius.
        Surface(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(top = 10.dp),
            shape = RoundedCornerShape(MonauraRadii.finance),
            color = MaterialTheme.colorScheme.surface,
            border = androidx.compose.foundation.BorderStroke(0.8.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
        ) { DatePickerContent(dateState, minute, timeState, today) }
        // The order of this list matters: QuickDate maps index 0 to today, 1 to yesterday and 2 to
        // the Monday target.
        val steps = listOf(R.string.field_date_today, R.string.field_date_yesterday, R.string.field_date_monday)
        // The same fully qualified LocalDensity as the imported one. At a font scale of 1.5 or
        // above, the chips stack vertically.
        val fontScale = androidx.compose.ui.platform.LocalDensity.current.fontScale
        if (fontScale >= 1.5f) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stacked chips each take the full width.
                for (i in steps.indices) QuickDate(steps, i, zone, dateState, initial, today, minute, timeState, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In a row, every chip gets weight 1, so the three share the width equally.
                for (i in steps.indices) QuickDate(steps, i, zone, dateState, initial, today, minute, timeState, Modifier.weight(1f))
            }
        }
    }
}


/**
 * Date picker without title, headline or mode toggle, followed by an inline time picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerContent(
    datePickerState: DatePickerState,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
    pickerFieldKey: MutableIntState
) {
    Column {
        // The title, headline and mode toggle are switched off, so only the calendar grid is
        // shown, with a surface-coloured container.
        DatePicker(
            state = datePickerState,
            colors = DatePickerDefaults.colors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            title = null,
            headline = null,
            showModeToggle = false
        )
        // When pickerFieldKey changes, InlineTimePicker is disposed and recreated, so anything it
        // remembers internally starts over from the hour and minute set by a quick-date tap.
        key(pickerFieldKey.intValue) {
            // The callback is remembered against the two states, so recompositions pass the same
            // lambda instance.
            InlineTimePicker(
                hour = hourState.value,
                minute = minuteState.value,
                enabled = true,
                onTimeChanged = remember(hourState, minuteState) {
                    { hour: Int, minute: Int ->
                        hourState.value = hour
                        // Both states are written on every change, even when only one of them
                        // moved.
                        minuteState.value = minute
                    }
                }
            )
        }
    }
}

/**
 * Quick-pick chip: index 1 selects yesterday, index 2 the transaction Monday, any other today.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickDate(
    labels: List<Int>,
    index: Int,
    zone: ZoneId,
    datePickerState: DatePickerState,
    selected: ZonedDateTime,
    pickerFieldKey: MutableIntState,
    hourState: MutableState<Int>,
    minuteState: MutableState<Int>,
    modifier: Modifier
) {
    // Read on each recomposition, so the chip targets follow the clock rather than the moment the
    // sheet opened.
    val now = ZonedDateTime.now(zone)
    val target = when (index) {
        1 -> now.minusDays(1)
        2 -> transactionMonday(now)
        else -> now
    }
    // If the picker has no selection, the chip compares against the day of the initial timestamp.
    val selectedMillis = datePickerState.selectedDateMillis
        ?: transactionDatePickerMillis(selected.toLocalDate())
    // Date picker millis are UTC-based
    val selectedDateInZone = Instant.ofEpochMilli(selectedMillis)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()

    // The picker's millisecond value is read in UTC and the target in the local zone, so both
    // reduce to the same calendar day. Two chips can be active together, for example Today and the
    // Monday chip when transactionMonday(now) falls on today.
    val active = selectedDateInZone == target.toLocalDate()

    // The semantics flag exposes the same active state that the colours and check icon show.
    ContentSurface(
        onClick = {
            quickDateOnClick(datePickerState, target, pickerFieldKey, hourState, minuteState)
        },
        modifier = modifier
            .heightIn(min = 44.dp)
            .semantics { this.selected = active },
        shape = ControlShape,
        color = if (active) {
            ActionGold.copy(alpha = 0.14f)
        } else {
            MaterialTheme.colorScheme.surface
        },
        border = BorderStroke(
            0.8.dp,
            if (active) {
                ActionGold.copy(alpha = 0.32f)
            } else {
                MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
            }
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            modifier = Modifier.padding(8.dp)
        ) {
            // The 10dp check mark appears only on the active chip, ahead of its label.
            if (active) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = ActionGold,
                    modifier = Modifier.size(10.dp)
                )
            }
            // The label is looked up by the same index that chose the target.
            Text(
                text = stringResource(labels[index]),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 16.sp,
                color = if (active) {
                    ActionGold
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            )
        }
    }
}

// Moves the date picker to the day and month of [time], bumps the picker version
// and copies the hour and minute of [time] into the time fields.
private fun quickDateOnClick(
    state: DatePickerState,
    time: ZonedDateTime,
    state1: MutableIntState,
    state2:
    MutableState<Int>,
    state3:
    MutableState<Int>,
) {
    // Selects the target day in the picker's millisecond form.
    val date: java.time.LocalDate = time.toLocalDate()

    state.selectedDateMillis = transactionDatePickerMillis(date)
    val date1: java.time.LocalDate = time.toLocalDate().withDayOfMonth(1)

    // Also moves the displayed month to the first day of the target's month, so the calendar
    // scrolls to show the new selection.
    state.displayedMonthMillis = transactionDatePickerMillis(date1)
    // The version is bumped before the time is written, so the keyed time picker is recreated with
    // the new hour and minute.
    setDateTimePickerSheetVersion(state1, dateTimePickerSheetVersion(state1) + 1)
    // A quick date also replaces the time with the target's clock time. Tapping Yesterday at 09:15
    // picks the previous day at 09:15.
    setDateTimePickerSheetHour(state2, time.hour)
    setDateTimePickerSheetMinute(state3, time.minute)
}

/**
 * Lets the user tick tags in a draft set, search by name, and create tags either inline from the
 * search text or through a full-screen editor. onDone receives the draft only when done is
 * pressed. A newly created tag is added to the draft straight away. Creation goes through
 * onCreate, which must eventually call its id callback for the tag to be selected.
 */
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
    // May be null; every add path then skips the Pro check.
    val ui = LocalProUi.current
    val query = rememberSaveable { mutableStateOf("") }
    // rememberSaveable cannot store a Set directly, so the draft is saved as an ArrayList and
    // restored as a Set.
    val saver = Saver<Set<String>, ArrayList<String>>(
        save = { ArrayList(it) },
        restore = { it.toSet() },
    )
    // The draft is seeded from selectedIds once. Later changes to selectedIds do not replace what
    // the user has ticked.
    val draft = rememberSaveable(stateSaver = saver) { mutableStateOf(selectedIds) }
    // True while the full-screen tag creator dialog is open.
    val creating = rememberSaveable { mutableStateOf(false) }
    // Both the filter and the exact-match lookup use the trimmed query, so "  food " searches for
    // "food".
    val trimmedQuery = tagPickerSheetQuery(query).trim()
    val filtered = filterTransactionTags(tags, trimmedQuery)
    val exact = exactTransactionTag(tags, trimmedQuery)
    FieldSheet(onDismiss = onDismiss) {
        // The inline create path gives a new tag a random colour from randomTagColor. Once
        // onCreate returns an id, the tag is added to the draft and then the query is cleared. The
        // draft comes back as a List and is turned into a Set for onDone.
        TagPickerSheetContent(
            onDismiss,
            { onDone(it.toSet()) },
            draft,
            isCreating,
            query,
            trimmedQuery,
            exact,
            ui,
            tags,
            { name, onCreated, onCleared -> onCreate(name, randomTagColor()) { id -> onCreated(id); onCleared() } },
            error,
            filtered,
            creating,
        )
    }
    // The creator dialog is shown while the creating flag is set, which the new-tag button does
    // through addTag.
    if (tagPickerSheetCreating(creating)) {
        // With both properties off, the dialog covers the whole screen and draws behind the system
        // bars.
        Dialog(
            // The creator stays open while a tag is being created.
            onDismissRequest = { if (!isCreating) setTagPickerSheetCreating(creating, false) },
            properties = DialogProperties(
                decorFitsSystemWindows = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // The system bars are styled for the full-screen dialog content.
            MonauraDialogSystemBars()
            // The back gesture animation is turned off while a tag is being created, matching the
            // blocked dismissal.
            PredictiveBackSurface(
                canAnimate = !isCreating,
            ) {
                // The editor starts with the trimmed query as its name, so "Food " typed in search
                // opens the editor with "Food".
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

// Full-screen tag creator: the editor starts from the query; a created tag is selected, the query
// cleared and the creator closed.
@Composable
private fun TagPickerSheetCreator(
    isCreating: Boolean,
    creating: MutableState<Boolean>,
    editor: @Composable (String, String?, (String, String) -> Unit, () -> Unit) -> Unit,
    name: String,
    error: String?,
    onCreate: (String, String, (String) -> Unit) -> Unit,
    draft: MutableState<Set<String>>,
    query: MutableState<String>,
) {
    // The editor reports a name and colour for creation. When the id arrives, it is added to the
    // draft, the query is cleared and the dialog closes. The editor's close action is ignored
    // while a creation is running.
    editor(
        name,
        error,
        { tagName, color ->
            onCreate(tagName, color) { id ->
                draft.value = draft.value + id
                query.value = ""
                setTagPickerSheetCreating(creating, false)
            }
        },
        { if (!isCreating) setTagPickerSheetCreating(creating, false) },
    )
}

// Routes the add through the Pro limit check when one is provided.
private fun addTag(
    ui: ProUi?,
    tags: List<TransactionTagOption>,
    onCreate: () -> Unit,
) {
    // Passes the current tag count and ProAccess.FREE_TAGS to ProUi.addition together with the
    // action. Without a ProUi the action runs at once.
    if (ui != null) ui.addition(tags.size, ProAccess.FREE_TAGS, onCreate) else onCreate()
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

/**
 * Shared rounded shape for panels and rows in these sheets, using the panel radius.
 */
private val EntrySheetPanelShape = RoundedCornerShape(MonauraRadii.panel)
/**
 * Smaller 14dp shape shared by buttons, chips and image tiles; it is internal, so it can be used
 * elsewhere in the module.
 */
internal val ControlShape = RoundedCornerShape(14.dp)

// Content of the tag picker sheet: title, search field, new-tag row, error text,
// the tag list and the new-tag button.
@Composable
private fun ColumnScope.TagPickerSheetContent(
    onClose: () -> Unit,
    onSubmit: (List<String>) -> Unit,
    draftTagIdsState: MutableState<Set<String>>,
    isLoading: Boolean,
    searchQueryState: MutableState<String>,
    normalizedNewTagName: String,
    matchingTag: TransactionTagOption?,
    ui: ProUi?,
    tagOptions: List<TransactionTagOption>,
    onCreateTag: (String, (String) -> Unit, () -> Unit) -> Unit,
    errorMessage: String?,
    visibleTags: List<TransactionTagOption>,
    newTagRequestedState: MutableState<Boolean>,
) {
    // The delegated vars write straight back into state held by TagPickerSheet, so ticks and
    // search text outlive this composable.
    var draftTagIds by draftTagIdsState
    var searchQuery by searchQueryState
    var newTagRequested by newTagRequestedState
    // Done is disabled while a tag is being created, so a draft cannot be submitted before the new
    // id has been added.
    val canFinishDraft = canFinishTagDraft(isLoading)

    // Submits the draft as a List. TagPickerSheet turns it back into a Set.
    fun submitDraft() {
        onSubmit(draftTagIds.toList())
    }

    // Creates a tag named after the trimmed query. The first callback adds the new id to the draft
    // and the second clears the search.
    fun createTag() {
        onCreateTag(
            normalizedNewTagName,
            { createdId -> draftTagIds = draftTagIds + createdId },
            { searchQuery = "" },
        )
    }

    // Cancel only closes; the draft is discarded unless done is pressed.
    FieldSheetTitle(
        title = stringResource(R.string.field_tags_title),
        onCancel = onClose,
        onDone = ::submitDraft,
        enabled = canFinishDraft,
    )
    // The content is capped at 600dp and scrolls as a whole. The tag list below is a plain Column,
    // not a lazy one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 34.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Writes the raw text; trimming happens in TagPickerSheet on the next recomposition.
        MonauraSearchField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = stringResource(R.string.field_tags_search),
            clearDescription = stringResource(R.string.field_clear_search),
            height = 52.dp,
            containerColor = MaterialTheme.colorScheme.surface,
        )
        // The match is case-sensitive. With an existing tag "Food", the query "food" still offers
        // to create "food", while "Food" hides this row.
        if (normalizedNewTagName.isNotEmpty() && matchingTag == null) {
            // Taps are blocked twice: by enabled, and by the isLoading check inside the handler.
            ContentSurface(
                onClick = {
                    if (!isLoading) {
                        addTag(ui, tagOptions) { createTag() }
                    }
                },
                enabled = !isLoading,
                shape = EntrySheetPanelShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    0.8.dp,
                    ActionGold.copy(alpha = 0.22f),
                ),
            ) {
                // Offers to create a tag named after the current search text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = ActionGold,
                    )
                    // The proposed name is greyed out while a creation is running and cut to one
                    // line.
                    Text(
                        text = normalizedNewTagName,
                        modifier = Modifier.weight(1f),
                        color = if (isLoading) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // Shows the used count as the number of existing tags against
                    // ProAccess.FREE_TAGS.
                    ProQuotaLabel(used = tagOptions.size, limit = ProAccess.FREE_TAGS)
                }
            }
        }
        // The error text is shown only when an error message is present.
        errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // Shown when no tag matches, which includes having no tags at all.
        if (visibleTags.isEmpty()) {
            Surface(
                shape = EntrySheetPanelShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    0.8.dp,
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                ),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 142.dp)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(
                        12.dp,
                        Alignment.CenterVertically,
                    ),
                ) {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(
                                color = ActionGold.copy(alpha = 0.14f),
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon depends on the raw query, not the trimmed one. With no tags and
                        // a search of two spaces, the Search icon is shown.
                        Icon(
                            imageVector = if (searchQuery.isEmpty()) {
                                Icons.Rounded.LocalOffer
                            } else {
                                Icons.Rounded.Search
                            },
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = ActionGold,
                        )
                    }
                    Text(
                        text = stringResource(R.string.field_tags_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Header row with the section label on the left and the count of ticked tags on the
            // right.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uppercased with the default locale to match the label style.
                    Text(
                        text = stringResource(R.string.field_tags_label)
                            .uppercase(Locale.getDefault()),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                        lineHeight = 13.sp,
                    )
                    // Counts every id in the draft, including ticked tags hidden by the current
                    // search.
                    Text(
                        text = stringResource(
                            R.string.field_tags_selected_count,
                            draftTagIds.size,
                        ),
                        color = if (draftTagIds.isEmpty()) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            ActionGold
                        },
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                    )
                }
                Surface(
                    shape = EntrySheetPanelShape,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(
                        0.8.dp,
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                    ),
                ) {
                    Column {
                        // Every visible tag is composed at once inside the scrolling column.
                        visibleTags.forEachIndexed { index, tag ->
                            val selected = tag.id in draftTagIds
                            // The tag's stored colour string is parsed, with a grey fallback when
                            // it does not parse.
                            val color = categoryColor(tag.color)
                            // A tap toggles the id in the draft: ticked tags are removed, others
                            // added.
                            ContentSurface(
                                onClick = {
                                    draftTagIds = if (selected) {
                                        draftTagIds - tag.id
                                    } else {
                                        draftTagIds + tag.id
                                    }
                                },
                                modifier = Modifier.clearAndSetSemantics {
                                    // The row is exposed as one checkbox node named after the tag.
                                    // Its semantic onClick performs the same toggle and returns
                                    // true.
                                    contentDescription = tag.name
                                    role = Role.Checkbox
                                    toggleableState = if (selected) {
                                        ToggleableState.On
                                    } else {
                                        ToggleableState.Off
                                    }
                                    onClick {
                                        draftTagIds = if (selected) {
                                            draftTagIds - tag.id
                                        } else {
                                            draftTagIds + tag.id
                                        }
                                        true
                                    }
                                },
                                color = if (selected) {
                                    ActionGold.copy(alpha = 0.077f)
                                } else {
                                    Color.Transparent
                                },
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 62.dp)
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // A 42dp tinted circle holds the tag icon in the tag's own
                                    // colour.
                                    Surface(
                                        modifier = Modifier.size(42.dp),
                                        shape = CircleShape,
                                        color = color.copy(alpha = 0.14f),
                                        border = BorderStroke(
                                            0.8.dp,
                                            color.copy(alpha = 0.20f),
                                        ),
                                    ) {
                                        Box(contentAlignment = Alignment.Center) {
                                            Icon(
                                                imageVector = Icons.Rounded.LocalOffer,
                                                contentDescription = null,
                                                modifier = Modifier.size(15.dp),
                                                tint = color,
                                            )
                                        }
                                    }
                                    // Selected tags are set in semibold and long names wrap to two
                                    // lines.
                                    Text(
                                        text = tag.name,
                                        modifier = Modifier.weight(1f),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 15.sp,
                                        fontWeight = if (selected) {
                                            FontWeight.SemiBold
                                        } else {
                                            FontWeight.Medium
                                        },
                                        lineHeight = 19.sp,
                                        maxLines = 2,
                                    )
                                    // The checkbox icon mirrors the ticked state; its tint fades
                                    // when unticked.
                                    Icon(
                                        imageVector = if (selected) {
                                            Icons.Rounded.CheckBox
                                        } else {
                                            Icons.Rounded.CheckBoxOutlineBlank
                                        },
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (selected) {
                                            ActionGold
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                                alpha = 0.65f,
                                            )
                                        },
                                    )
                                }
                            }
                            // The divider starts at 68dp, which is the 14dp row padding plus the
                            // 42dp circle plus the 12dp gap, so it lines up with the tag names.
                            // There is no divider after the last row.
                            if (index != visibleTags.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 68.dp),
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                                )
                            }
                        }
                    }
                }
            }
        }
        // The button is hidden only when there are no tags yet and the search has text. In that
        // case the inline create row above is the only way to add.
        if (tagOptions.isNotEmpty() || normalizedNewTagName.isEmpty()) {
            // Goes through addTag and sets the flag that opens the full-screen creator dialog in
            // TagPickerSheet.
            ContentSurface(
                onClick = { addTag(ui, tagOptions) { newTagRequested = true } },
                enabled = !isLoading,
                shape = ControlShape,
                color = ActionGold.copy(alpha = 0.14f),
                border = BorderStroke(
                    0.8.dp,
                    ActionGold.copy(alpha = 0.18f),
                ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(
                        10.dp,
                        Alignment.CenterHorizontally,
                    ),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = ActionGold,
                    )
                    Text(
                        text = stringResource(R.string.field_tag_new),
                        color = ActionGold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shows the same tag quota as the inline create row.
                    ProQuotaLabel(used = tagOptions.size, limit = ProAccess.FREE_TAGS)
                }
            }
        }
    }
}

/**
 * Manages a transaction's attached images. It shows the current paths, removes them through
 * onRemove, and adds more from the camera or the photo picker through onImport. The caller owns
 * the path list and import progress, and the sheet keeps only the source-dialog flag and the
 * pending camera file path. The result launchers are registered even when visible is false, so a
 * camera or picker result that returns while the sheet is hidden still reaches its callback.
 * Hiding the sheet is blocked while an import runs.
 */
@Composable@OptIn(ExperimentalMaterial3Api::class)
fun ImagesSheet(
    paths:List<String>,
    maxImages:Int=ProAccess.MAX_ATTACHMENTS,
    mediaStore:TransactionMediaStore,
    isImporting:Boolean,
    error:String?,
    onImport:(List<Uri>,()->Unit)->Unit,
    onRemove:(String)->Unit,
    onImportError:()->Unit,
    onDismiss:()->Unit,
    onCancel:()->Unit,
    visible:Boolean=true
){
    // Needed to check for a camera app and to build the FileProvider URI.
    val context=LocalContext.current
    // True while the camera-or-library dialog is open. Saved, so the dialog survives recreation.
    val launched=rememberSaveable{mutableStateOf(false)}
    // The absolute path of the file handed to the camera. It must survive recreation, because the
    // activity can be recreated while the camera app is in front.
    val captureTarget=rememberSaveable{mutableStateOf<String?>(null)}
    val proUi=LocalProUi.current
    // Non-pro users are limited to a single image
    val imageLimit=if(proUi!=null&&!proUi.isPro)ProAccess.FREE_ATTACHMENTS else maxImages
    // Can reach zero or below when the paths already meet or exceed the limit.
    val remaining=imageLimit-paths.size
    // Example: with a limit of 5 and 3 paths, remaining is 2 and galleryMax is 2. With no room
    // left, galleryMax is still 1.
    val galleryMax=remaining.coerceAtLeast(1)
    // PickMultipleVisualMedia requires a limit of at least 2
    val pickMultiple=rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(galleryMax.coerceAtLeast(2))
    ){uris->
        if(uris.isNotEmpty())onImport(uris){}
    }
    // Single picker used when only one more image fits.
    val pickSingle=rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ){uri->
        if(uri!=null)onImport(listOf(uri)){}
    }
    // Asks for images only. When galleryMax is 1 the single picker is used, because the multiple
    // picker needs a maximum of at least 2.
    val openGallery={
        val request=PickVisualMediaRequest(
            ActivityResultContracts.PickVisualMedia.ImageOnly
        )
        if(galleryMax==1)pickSingle.launch(request)else pickMultiple.launch(request)
    }
    // The saved path is read and cleared before importing, so a later capture starts fresh. On
    // success with a file, the capture is discarded once the import signals completion. If saving
    // failed or no file was found, it is discarded at once.
    val takePicture=rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ){saved->
        val target=captureTarget.value
        val file=mediaStore.captureFile(target)
        captureTarget.value=null
        if(saved&&file!=null){
            onImport(listOf(Uri.fromFile(file))){
                mediaStore.discardCapture(target)
            }
        }else{
            mediaStore.discardCapture(target)
        }
    }
    // Reports an import error when no activity can handle the capture intent. Otherwise it
    // reclaims stale captures, creates a new file, and launches the camera with a FileProvider
    // URI. Any failure along the way discards the pending file and reports an error.
    val openCamera:()->Unit={
        val intent=Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if(intent.resolveActivity(context.packageManager)==null){
            onImportError()
        }else runCatching{
            mediaStore.reclaimStaleCaptures()
            val file=mediaStore.createCaptureFile()
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared for this app.
            val uri=FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            // The path is saved before launching, so the result callback can find the file even
            // after recreation.
            captureTarget.value=file.absolutePath
            takePicture.launch(uri)
        }.onFailure{
            mediaStore.discardCapture(captureTarget.value)
            captureTarget.value=null
            onImportError()
        }
    }
    // Returning here leaves the launchers registered while drawing nothing.
    if(!visible)return
    // confirmValueChange rejects every move to Hidden while an import runs, so swipes cannot close
    // the sheet mid-import.
    val sheetState=rememberModalBottomSheetState(
        skipPartiallyExpanded=true,
        confirmValueChange={
            it!=SheetValue.Hidden||!isImporting
        }
    )
    // Outside taps and back presses are ignored while importing, matching the swipe block above.
    FieldSheet(
        onDismiss={
            if(!isImporting)onDismiss()
        },
        state=sheetState
    ) {
        imagesSheetContent(launched = launched, paths = paths, imageLimit = imageLimit, onCancel = onCancel, onDismiss = onDismiss, isImporting = isImporting, proUi = proUi, maxImages = maxImages, error = error, onRemove = onRemove, openCamera = openCamera, openGallery = openGallery)
    }
}

/**
 * Passes the current path count and 1 to ProUi.addition along with the action. Without a ProUi the
 * action runs directly.
 */
private fun addImage(proUi:ProUi?, paths:List<String>, finish:()->Unit){
    if(proUi!=null)proUi.addition(paths.size,1,finish)else finish()
}

// Content of the images sheet: the images box and, while open, a source dialog
// with two actions that are disabled while loading.
@Composable
private fun ColumnScope.imagesSheetContent(
    launched: MutableState<Boolean>,
    paths: List<String>,
    imageLimit: Int,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    isImporting: Boolean,
    proUi: ProUi?,
    maxImages: Int,
    error: String?,
    onRemove: (String) -> Unit,
    openCamera: () -> Unit,
    openGallery: () -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        // The box content gets the same launched state, so setting it to true there opens the
        // dialog below on the next recomposition.
        imagesSheetBoxContent(paths, imageLimit, onCancel, onDismiss, isImporting, proUi, maxImages, launched, error, onRemove)
    }
    if (launched.value) {
        // Back, an outside tap and the dismiss button only clear launched. None of them calls
        // onDismiss, so closing the dialog leaves the sheet open.
        AlertDialog(
            onDismissRequest = { launched.value = false },
            confirmButton = fieldSheetsPlaceholder,
            dismissButton = {
                TextButton(
                    onClick = { launched.value = false },
                    content = fieldSheetsCancelText
                )
            },
            title = fieldSheetsAddImagesText,
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Closes the dialog first and then opens the camera; disabled while importing.
                    TextButton(
                        enabled = !isImporting,
                        onClick = { launched.value = false; openCamera() },
                        content = fieldSheetsTakePhotoText
                    )
                    // Closes the dialog first and then opens the photo picker; disabled while
                    // importing.
                    TextButton(
                        enabled = !isImporting,
                        onClick = { launched.value = false; openGallery() },
                        content = fieldSheetsLibraryText
                    )
                }
            }
        )
    }
}

// Body of the images sheet: title, image grid or empty panel, error line and add button.
@Composable
private fun BoxWithConstraintsScope.imagesSheetBoxContent(
    imagePaths: List<String>,
    imageCount: Int,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    imagePickerBusy: Boolean,
    proUi: ProUi?,
    maxEntryImages: Int,
    attemptedExtraImage: MutableState<Boolean>,
    imageError: String?,
    onRemoveImage: (String) -> Unit
) {
    // Example: with 800dp available, the body is 416dp at normal font scale and 672dp at 1.5 or
    // above.
    val height = maxHeight * if (LocalDensity.current.fontScale >= 1.5f) 0.84f else 0.52f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title is built from the count of attached images and imageCount, which is the
        // effective limit passed in as imageLimit.
        FieldSheetTitle(
            title = stringResource(R.string.field_images_title, imagePaths.size, imageCount),
            onCancel = onCancel,
            onDone = onDone,
            enabled = !imagePickerBusy
        )

        // The middle area takes the height left after the title and add button and scrolls on its
        // own.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // With no images, an empty panel is shown in place of the grid.
            if (imagePaths.isEmpty()) {
                Surface(
                    shape = EntrySheetPanelShape,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(
                        0.8.dp,
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
                    )
                ) {
                    fieldSheetsImagesEmpty()
                }
            } else {
                // Tiles are separated by 10dp gaps, so n tiles of at least 100dp need 110n − 10
                // dp. Adding 10dp before dividing by 110 gives the largest such n. At 350dp, 360 /
                // 110 = 3.27, which gives 3 columns, then the count is clamped to 2..5.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Roughly 110dp per tile, kept between two and five tiles per row.
                    val columns = ((maxWidth + 10.dp) / 110.dp).toInt().coerceIn(2, 5)
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Example: 4 images in 3 columns form one full row and one row holding a
                        // single image.
                        imagePaths.chunked(columns).forEach { rowPaths ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each tile takes an equal share of the row, and aspectRatio keeps
                                // it square.
                                rowPaths.forEach { path ->
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                            .clip(ControlShape)
                                            .border(
                                                0.8.dp,
                                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                                                ControlShape
                                            ),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // The image is cropped to fill the square tile over a
                                        // surface-coloured background.
                                        EntityMediaImage(
                                            path = path,
                                            modifier = Modifier
                                                .fillMaxSize()
                                                .background(MaterialTheme.colorScheme.surface),
                                            contentScale = ContentScale.Crop
                                        )
                                        // A 44dp transparent touch target in the top-right corner
                                        // removes the image by path.
                                        Surface(
                                            onClick = { onRemoveImage(path) },
                                            modifier = Modifier
                                                .align(Alignment.TopEnd)
                                                .size(44.dp),
                                            shape = CircleShape,
                                            color = Color.Transparent
                                        ) {
                                            Icon(Icons.Rounded.Close, contentDescription = null, tint = Color.White)
                                        }
                                    }
                                }
                                // Fill the last row so its tiles keep the same width.
                                repeat(columns - rowPaths.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
            if (imageError != null) {
                Text(
                    text = imageError,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }

        // Non-Pro users who have reached imageCount see the Pro benefits label instead of being
        // locked out.
        val proAddVisible = proUi != null && !proUi.isPro && imagePaths.size >= imageCount
        // Adding is also possible while under maxEntryImages. Example: a Pro user with
        // maxEntryImages paths already attached gets a disabled button reading the limit-reached
        // text.
        val canRequestAdd = proAddVisible || imagePaths.size < maxEntryImages
        val addLocked = !canRequestAdd
        val addButtonEnabled = canRequestAdd && !imagePickerBusy
        // A tap goes through addImage. The action it runs sets the launched flag, which opens the
        // source dialog in imagesSheetContent.
        ContentSurface(
            onClick = remember(proUi, imagePaths, attemptedExtraImage) {
                {
                    addImage(proUi, imagePaths) { attemptedExtraImage.value = true }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 12.dp, bottom = 10.dp)
                .heightIn(min = 50.dp),
            enabled = addButtonEnabled,
            shape = ControlShape,
            color = if (canRequestAdd) Color.Transparent else MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                0.8.dp,
                if (canRequestAdd) Color.White.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
            )
        ) {
            Row(
                modifier = Modifier
                    .then(
                        if (canRequestAdd) {
                            // The action gradient is drawn only while adding is possible; the
                            // locked state uses a flat surface.
                            Modifier.background(Brush.linearGradient(listOf(MonauraActionColors.start, MonauraActionColors.end)))
                        } else {
                            Modifier
                        }
                    )
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While an import runs, a spinner replaces the icon, label and quota.
                if (imagePickerBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    if (canRequestAdd) {
                        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(15.dp), tint = Color.White)
                    }
                    // The order matters: the Pro label wins over the limit label, which wins over
                    // the add and add-more labels.
                    Text(
                        text = when {
                            proAddVisible -> stringResource(R.string.pro_view_benefits)
                            addLocked -> stringResource(R.string.field_images_limit_reached, maxEntryImages)
                            imagePaths.isEmpty() -> stringResource(R.string.field_images_add)
                            else -> stringResource(R.string.field_images_add_more)
                        },
                        color = if (canRequestAdd) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    ProQuotaLabel(imagePaths.size, 1, color = Color.White)
                }
            }
        }
    }
}

/**
 * A blank query returns every tag. Otherwise, tags whose names contain the trimmed query, ignoring
 * case, are kept, so "sea" matches "Seafood".
 */
fun filterTransactionTags(
    tags: List<TransactionTagOption>,
    query: String,
): List<TransactionTagOption> =
    tags.filter { option ->
        query.isBlank() || option.name.contains(query.trim(), ignoreCase = true)
    }

/**
 * Returns the first tag whose name equals the trimmed query exactly, case included, or null when
 * the query is blank or nothing matches.
 */
fun exactTransactionTag(
    tags: List<TransactionTagOption>,
    query: String,
): TransactionTagOption? {
    // ifEmpty is inline, so the return inside its lambda leaves the function with null for an
    // all-whitespace query.
    val normalized = query.trim().ifEmpty { return null }
    // Case-sensitive: "food" does not match an existing "Food".
    return tags.firstOrNull { option -> option.name == normalized }
}

/**
 * Shared host for every sheet above. Content is laid out in a column over the ambient entry-sheet
 * background. The default state is remembered per call site, and callers can pass their own to
 * skip partial expansion or block hiding.
 */
@Composable
fun FieldSheet(
    onDismiss: () -> Unit,
    state: SheetState = rememberModalBottomSheetState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet's own container and handle are switched off, so the ambient canvas provides the
    // whole visible background.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        containerColor = Color.Transparent,
        dragHandle = null,
    ) {
        // The drag handle is drawn inside the ambient canvas instead of by the sheet itself.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .financeAmbientCanvas(style = FinanceAmbientStyle.ENTRY_SHEET),
        ) {
            // The handle is centred at the top, before the sheet's content.
            BottomSheetDefaults.DragHandle(modifier = Modifier.align(Alignment.CenterHorizontally))
            content()
        }
    }
}

// Falls back to a neutral grey when the value is not a parseable colour string.
private fun categoryColor(value: String): Color =
    runCatching {
        // parseColor throws for strings it cannot read, such as an empty value, and runCatching
        // turns that throw into the fallback colour.
        Color(android.graphics.Color.parseColor(value))
    }.getOrDefault(Color(0xFFA8A8B0))

/**
 * Formats the balance as currency in the default locale, with the fraction digits fixed to the
 * currency's count. If any step throws, for example on an unknown currency code, the result falls
 * back to the code followed by the canonical balance.
 */
fun formatFieldAccountBalance(account: TransactionAccountOption): String =
    runCatching {
        // Both minimum and maximum are set to this value, so a two-digit currency always shows
        // exactly two decimals: 12.5 becomes 12.50.
        val fractionDigits = currencyFractionDigits(account.currency.name)
        val formatter =
            NumberFormat.getCurrencyInstance().apply {
                // Currency.getInstance throws for codes it does not know, which sends the whole
                // call to the fallback string.
                currency = Currency.getInstance(account.currency.name)
                minimumFractionDigits = fractionDigits
                maximumFractionDigits = fractionDigits
            }
        // The balance is converted to BigDecimal before formatting.
        formatter.format(account.balance.toBigDecimal())
    }.getOrDefault("${account.currency.name} ${account.balance.canonical}")

/**
 * Tag drafts can be finished only while no tag creation is running.
 */
fun canFinishTagDraft(isCreating: Boolean): Boolean = !isCreating
