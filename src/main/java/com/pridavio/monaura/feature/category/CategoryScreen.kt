/*
 * Builds the category management screen: a route that shows top-level categories of one type with
 * their children, an archived section, and dialogs for deleting, reporting errors and editing. The
 * route keeps only UI state (selected type, expanded ids, reorder mode, editor target, pending
 * delete) and sends every change through the view model. The view model's completion callbacks
 * close dialogs and then call onChanged. The editor builds a CategoryDraft and passes it to the
 * route together with a callback that commits its image draft. Group cards and rows draw each
 * category with edit and delete controls, or with move arrows while reordering.
 */
package com.pridavio.monaura.feature.category

import android.content.res.Resources
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pridavio.monaura.core.designsystem.CategoryEntityIcon
import com.pridavio.monaura.core.designsystem.EntityColor
import com.pridavio.monaura.core.designsystem.EntityColorPicker
import com.pridavio.monaura.core.designsystem.EntityMediaKind
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.ManagementRecoveryPanel
import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.designsystem.MonauraManagementAction
import com.pridavio.monaura.core.designsystem.MonauraManagementLayout
import com.pridavio.monaura.core.designsystem.MonauraManagementTopAppBar
import com.pridavio.monaura.core.designsystem.categoryEntityColor
import com.pridavio.monaura.core.designsystem.categorySymbolLabel
import com.pridavio.monaura.core.designsystem.fields.rememberImageSourceChooser
import com.pridavio.monaura.core.designsystem.rememberEntityMediaModel
import com.pridavio.monaura.core.domain.CategoryDraft
import com.pridavio.monaura.core.domain.CategoryFailureReason
import com.pridavio.monaura.core.domain.CategoryRepository
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType
import java.io.File

/**
 * Symbol names are drawn as text in this font, from src/main/res/font/category_icons.ttf; without
 * the resource the default family is used.
 */
internal val CategoryIconFontFamily: FontFamily
    /**
     * The font resource is looked up by name at runtime instead of through R, so the app still
     * builds and runs when the font file is absent.
     */
    @Composable get() {
        val context = LocalContext.current
        // getIdentifier returns 0 when no resource matches. The lookup is remembered per context,
        // so it runs once rather than on every recomposition.
        val id = remember(context) { context.resources.getIdentifier("category_icons", "font", context.packageName) }
        return if (id == 0) FontFamily.Default else FontFamily(Font(id))
    }

/** Built-in categories show their translated name; user categories show the stored name. */
@Composable
internal fun categoryName(category: ManagedCategory): String = when (category.systemIdentifier) {
    "expense.food" -> stringResource(R.string.category_food)
    "expense.transportation" -> stringResource(R.string.category_transport)
    "expense.shopping" -> stringResource(R.string.category_shopping)
    "expense.entertainment" -> stringResource(R.string.category_entertainment)
    "expense.healthcare" -> stringResource(R.string.category_healthcare)
    "expense.education" -> stringResource(R.string.category_education)
    "expense.housing" -> stringResource(R.string.category_housing)
    "expense.other", "income.other" -> stringResource(R.string.category_other)
    "expense.food.breakfast" -> stringResource(R.string.category_breakfast)
    "expense.food.lunch" -> stringResource(R.string.category_lunch)
    "expense.food.dinner" -> stringResource(R.string.category_dinner)
    "expense.food.snacks" -> stringResource(R.string.category_snacks)
    "income.salary" -> stringResource(R.string.category_salary)
    "income.bonus" -> stringResource(R.string.category_bonus)
    "income.investments" -> stringResource(R.string.category_investment)
    else -> category.name
}

/** An emoji is spoken as itself; a symbol name is spoken through its label. */
internal fun String.toSpokenCategoryText(emoji: Boolean, resources: Resources): String =
    if (emoji) this else categorySymbolLabel(resources, this)

/**
 * Hosts the whole management flow. Taps only set local state such as editing or deleting. The
 * dialogs below read that state and start the view model calls, and those calls report back
 * through callbacks that reset the state and forward onChanged.
 */
@Composable
fun CategoryRoute(
    repository: CategoryRepository,
    presentation: CategoryPresentation,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
) {
    // The owner is the retained editor store the shell provides for this layer.
    val viewModel: CategoryViewModel = viewModel(factory = CategoryViewModel.factory(repository))
    // Collection is lifecycle-aware, so the state stops updating while the screen is below the
    // started state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val proUi = LocalProUi.current
    // The selected type is saveable and survives configuration changes. The expanded set uses
    // plain remember, so it starts empty again when the screen is recreated.
    var type by rememberSaveable { mutableStateOf(ManagedCategoryType.EXPENSE) }
    // The MutableState object itself, not its value, is passed to CategoryManagementItem.
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    val reordering = rememberSaveable { mutableStateOf(false) }
    // Editor target: null closed, "" a new category, otherwise the edited id; newParent seeds a child.
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var newParent by rememberSaveable { mutableStateOf<String?>(null) }
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    // Controls are disabled while an operation runs and while the shown snapshot is known to be
    // stale. This keeps edits from starting against outdated data.
    val blocked = state.isWorking || state.needsRefresh
    // Archived categories are included so the delete and edit dialogs can resolve the id of an
    // archived category.
    val all = state.snapshot.categories + state.snapshot.archivedCategories
    // Only categories of the selected type appear in the main list. Their children are drawn
    // inside each group card.
    val topLevel = state.snapshot.topLevel(type)
    val archived = state.snapshot.archivedCategories.filter { it.type == type }
    // Keyed on the view model, so the same move action object is reused across recompositions.
    val onMove = remember(viewModel) { CategoryMoveAction(viewModel) }
    // Tapping delete only records the id. The confirmation dialog further down performs the actual
    // delete.
    val onDelete: (ManagedCategory) -> Unit = { deleting = it.id }
    val listState = rememberLazyListState()
    // The list's bounds in root coordinates, updated on every layout pass and given to
    // CategoryReorderColumn while reordering.
    var viewport by remember { mutableStateOf(Rect.Zero) }
    // Back press runs onBack, just like the top bar's back or close button.
    MonauraBackHandler(onBack = onBack)

    // The Add action clears newParent before setting editing to "", so a top-level add never
    // inherits the parent from an earlier subcategory add.
    MonauraManagementLayout(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        topBar = {
            MonauraManagementTopAppBar(
                title = stringResource(R.string.category_title),
                navigateBack = onBack,
                backDescription = stringResource(
                    if (presentation == CategoryPresentation.MODAL) R.string.category_close else R.string.category_back,
                ),
                close = presentation == CategoryPresentation.MODAL,
                actions = {
                    MonauraManagementAction(
                        icon = Icons.Rounded.SwapVert,
                        description = stringResource(R.string.category_reorder),
                        onClick = { reordering.value = !reordering.value },
                        selected = reordering.value,
                        enabled = !blocked,
                    )
                    MonauraManagementAction(
                        icon = Icons.Rounded.Add,
                        description = stringResource(R.string.category_add),
                        onClick = { newParent = null; editing = "" },
                        enabled = !blocked,
                    )
                },
            )
        },
    ) {
        // The branches are checked in order. Loading wins over a load failure, and the list only
        // appears once neither applies.
        when {
            state.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            state.loadFailed -> ManagementRecoveryPanel(
                message = stringResource(R.string.category_load_failed),
                retryLabel = stringResource(R.string.category_retry),
                busy = state.isWorking,
                onRetry = CategoryRefreshAction(viewModel),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().onGloballyPositioned { viewport = it.boundsInRoot() },
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Switching the chip changes type, which re-derives topLevel and archived on the
                // next recomposition.
                item(key = "types") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per enum entry, shown in declaration order. EXPENSE gets the
                        // expense label and every other entry gets the income label.
                        ManagedCategoryType.entries.forEach { option ->
                            FilterChip(
                                selected = type == option,
                                onClick = { type = option },
                                label = {
                                    Text(stringResource(if (option == ManagedCategoryType.EXPENSE) R.string.category_expense else R.string.category_income))
                                },
                            )
                        }
                    }
                }
                // Shown when an operation succeeded but the reloaded data is not yet available.
                // Retrying runs the same refresh action as the load-failure panel.
                if (state.needsRefresh) {
                    item(key = "refresh") {
                        ManagementRecoveryPanel(
                            message = stringResource(R.string.category_saved_refresh),
                            retryLabel = stringResource(R.string.category_retry),
                            busy = state.isWorking,
                            onRetry = CategoryRefreshAction(viewModel),
                        )
                    }
                }
                // Placed after the type chips and the refresh panel, so those stay visible above
                // the empty message.
                if (topLevel.isEmpty()) {
                    item(key = "empty") { Text(stringResource(R.string.category_no_categories_detail), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                // Built once and then called as groupItem(scope, index) from both list branches
                // below. Adding a subcategory sets newParent before setting editing to "", so the
                // editor opens as a new child of the tapped category.
                val groupItem = CategoryManagementItem(
                    topLevel, state, expanded, blocked, topLevel,
                    onEdit = { editing = it.id },
                    onDelete = onDelete,
                    onAddSubcategory = { newParent = it.id; editing = "" },
                    onMove = onMove,
                    selectedType = type,
                    reordering = reordering,
                )
                // While reordering, the whole top-level list is one lazy item managed by
                // CategoryReorderColumn. Its moves use a null parent because they only reorder
                // top-level categories. Otherwise each category is its own keyed item.
                if (reordering.value) item(key = "reorder") {
                    CategoryReorderColumn(
                        topLevel, !blocked, listState, viewport,
                        dragLabel = { stringResource(R.string.category_drag) },
                        onMove = { category, direction -> onMove(type, null, category.id, direction) },
                    ) { category, handle ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // indexOf turns the dragged category back into the index groupItem
                            // expects. It yields -1 if the category is no longer in topLevel.
                            Box(Modifier.weight(1f)) { groupItem(this@item, topLevel.indexOf(category)) }
                            handle()
                        }
                    }
                } else items(topLevel.size, ItemKeyAt(CategoryKeySelector, topLevel), ItemContentTypeAt(NullItemContentType, topLevel)) { index ->
                    groupItem(this, index)
                }
                // The archived header and rows appear only when the selected type has archived
                // categories.
                if (archived.isNotEmpty()) {
                    item(key = "archived") { Text(stringResource(R.string.category_archived), style = MaterialTheme.typography.titleSmall) }
                    val archivedItem = CategoryArchivedItemContent(
                        archived, state, blocked,
                        onUnarchive = { viewModel.setArchived(it.id, false, onChanged) },
                        onDelete = onDelete,
                    )
                    // Unarchiving calls the view model directly and passes onChanged as its
                    // completion. Deleting goes through the same confirmation dialog as active
                    // categories.
                    items(archived.size, ItemKeyAtIndex(ArchivedCategoryKeySelector, archived), CategoryItemTypeLookup(NullCategoryContentType, archived)) { index ->
                        archivedItem(this, index)
                    }
                }
            }
        }
    }

    // The pending id is resolved against active and archived categories. If no category matches,
    // no dialog is drawn, but deleting keeps its value.
    deleting?.let { id -> all.firstOrNull { it.id == id } }?.let { category ->
        val hasChildren = state.snapshot.children(category.id).isNotEmpty()
        // Confirming clears deleting before calling delete, so the dialog closes immediately while
        // the view model works.
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.category_delete_confirmation)) },
            text = { Text(stringResource(if (hasChildren) R.string.category_delete_child_detail else R.string.category_delete_detail)) },
            confirmButton = {
                TextButton(onClick = { deleting = null; viewModel.delete(category.id, onChanged) }) {
                    // The confirm label uses the error color to mark the destructive action.
                    Text(stringResource(R.string.category_delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.category_cancel)) } },
        )
    }

    // A load failure already shows the recovery panel, so the error dialog appears only for
    // failures of later operations.
    if (state.errorMessage != null && !state.loadFailed) {
        AlertDialog(
            onDismissRequest = CategoryDismissErrorAction(viewModel),
            title = { Text(stringResource(R.string.category_error_title)) },
            text = {
                Text(
                    stringResource(
                        when (state.errorReason) {
                            // Each known failure reason maps to its own message. PARENT_NOT_FOUND
                            // and INVALID_PARENT share one text.
                            CategoryFailureReason.INVALID_NAME -> R.string.category_error_invalid_name
                            // Returned when the name is already taken.
                            CategoryFailureReason.DUPLICATE_NAME -> R.string.category_error_duplicate
                            CategoryFailureReason.CATEGORY_NOT_FOUND -> R.string.category_error_not_found
                            // Both parent lookup failures show the same message.
                            CategoryFailureReason.PARENT_NOT_FOUND, CategoryFailureReason.INVALID_PARENT -> R.string.category_error_parent
                            CategoryFailureReason.PARENT_UNAVAILABLE -> R.string.category_parent_unavailable
                            // Any reason not listed here, including a null reason, falls through
                            // to the generic text below.
                            CategoryFailureReason.CATEGORY_HAS_TRANSACTIONS -> R.string.category_error_has_transactions
                            else -> R.string.category_error_generic
                        },
                    ),
                )
            },
            confirmButton = { TextButton(onClick = CategoryDismissErrorAction(viewModel)) { Text(stringResource(R.string.category_ok)) } },
        )
    }

    // An editing value of "" matches no category, so category is null and the editor opens in
    // create mode for the selected type.
    editing?.let { id ->
        val category = all.firstOrNull { it.id == id }
        // Dismissing is ignored while an operation runs, and outside taps never dismiss. Closing
        // is therefore left to the editor's own cancel, save and archive paths.
        Dialog(
            onDismissRequest = { if (!state.isWorking) editing = null },
            properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false),
        ) {
            // The parent choices are the top-level categories of the edited type, minus the edited
            // category itself, so a category cannot pick itself as parent. Archive is offered only
            // for an existing category. After a successful save, the editor's callback runs first
            // to commit its image, then the dialog closes, then onChanged fires.
            CategoryEditor(
                category = category,
                type = category?.type ?: type,
                initialParentId = category?.parentId ?: newParent,
                parents = state.snapshot.topLevel(category?.type ?: type).filter { it.id != id },
                working = state.isWorking,
                onArchive = category?.let { c -> { viewModel.setArchived(c.id, true) { editing = null; onChanged() } } },
                onCancel = { editing = null },
                onSave = { draft, onSaved ->
                    viewModel.save(category?.id, draft, onProRequired = proUi?.open) {
                        // Runs before the dialog closes, so the editor commits its image while it
                        // is still composed.
                        onSaved()
                        // Closing here, after success, keeps the editor open with its input when
                        // the save fails.
                        editing = null
                        // The host is notified only after the editor has been closed.
                        onChanged()
                    }
                },
            )
        }
    }
}

/**
 * Edits one category, or creates one when category is null. It keeps the form in saveable state
 * and manages an image draft through the media model. On save it hands the draft up and commits
 * the image only when the caller reports success.
 */
@Composable
private fun CategoryEditor(
    category: ManagedCategory?,
    type: ManagedCategoryType,
    initialParentId: String?,
    parents: List<ManagedCategory>,
    working: Boolean,
    onArchive: (() -> Unit)?,
    onCancel: () -> Unit,
    onSave: (CategoryDraft, () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // The media model is keyed by category id, so a new category uses "category-media-null". Its
    // files live under filesDir/category_media.
    val media = rememberEntityMediaModel("category-media-${category?.id}", File(context.filesDir, "category_media"))
    val mediaState by media.state.collectAsState()
    // For a built-in category this is the translated name, so the field starts with the text the
    // user sees in the list.
    val displayName = category?.let { categoryName(it) }.orEmpty()
    var name by rememberSaveable { mutableStateOf(displayName) }
    // The initial values are read only when first composed. A new category starts with the "tag"
    // symbol and the first EntityColor.
    var icon by rememberSaveable { mutableStateOf(category?.icon ?: "tag") }
    var color by rememberSaveable { mutableStateOf(category?.color ?: EntityColor.entries.first().hex) }
    var parentId by rememberSaveable { mutableStateOf(initialParentId) }
    // The stored image path. Choosing a symbol or removing the image sets it to null.
    var savedPath by rememberSaveable { mutableStateOf(category?.customIconPath) }
    // A pending import takes precedence over the stored path. With neither, the path is null and
    // the symbol is used.
    val customIconPath = mediaState.pending?.path ?: savedPath
    val chooseImage = rememberImageSourceChooser(onSelected = { media.import(it, EntityMediaKind.ICON) })
    // Cancelling discards any imported but unsaved image before closing.
    val cancel = { media.discardDraft(); onCancel() }
    // Back is ignored while an operation runs, which matches the disabled close button.
    MonauraBackHandler(onBack = { if (!working) cancel() })

    // The surface fills the full-width dialog opened by the route, so the editor covers the whole
    // screen.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Save calls beginWrite before handing the draft up. On success it commits only the image
        // path it saved. The button is disabled while working, while the name is blank, or while
        // an image is still loading. preserveSystemName is true only when a built-in category's
        // field still equals its translated name, for example the translated name for
        // "expense.food" left untouched.
        MonauraManagementLayout(
            modifier = Modifier.fillMaxSize().imePadding(),
            topBar = {
                MonauraManagementTopAppBar(
                    title = stringResource(if (category == null) R.string.category_new else R.string.category_edit),
                    navigateBack = cancel,
                    backDescription = stringResource(R.string.category_cancel),
                    close = true,
                    enabled = !working,
                    actions = {
                        MonauraManagementAction(
                            icon = Icons.Rounded.Check,
                            description = stringResource(R.string.category_save),
                            onClick = {
                                media.beginWrite()
                                onSave(
                                    CategoryDraft(
                                        name = name.trim(),
                                        type = type,
                                        icon = icon,
                                        color = color,
                                        parentId = parentId,
                                        // An unchanged built-in name keeps following the language.
                                        preserveSystemName = category?.let { it.systemIdentifier != null && name == displayName } ?: false,
                                        customIconPath = customIconPath,
                                    ),
                                ) { media.committed(setOfNotNull(customIconPath)) }
                            },
                            primary = true,
                            enabled = !working && name.isNotBlank() && !mediaState.loading,
                        )
                    },
                )
            },
        ) {
            // The column scrolls, and imePadding on the layout keeps the fields above the
            // keyboard.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The raw text is kept as typed. Trimming happens only when the draft is built.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.category_name)) },
                    placeholder = { Text(stringResource(R.string.category_name_hint)) },
                    singleLine = true,
                    enabled = !working,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.category_icon), style = MaterialTheme.typography.titleSmall)
                // Picking a symbol also drops the pending and stored image, so the symbol becomes
                // visible. Removing the image does the same but keeps the current symbol.
                CategoryIconPicker(
                    selected = icon,
                    enabled = !working,
                    customIconPath = customIconPath,
                    loading = mediaState.loading,
                    onChooseImage = chooseImage,
                    onRemoveImage = { media.clearPending(); savedPath = null },
                    onSelected = { icon = it; media.clearPending(); savedPath = null },
                    onOnlineImage = { media.import(it, EntityMediaKind.ICON) },
                )
                // Import errors are shown inline, and the rest of the form stays usable.
                if (mediaState.importError) {
                    Text(stringResource(R.string.category_image_error), color = MaterialTheme.colorScheme.error)
                }
                Text(stringResource(R.string.category_color), style = MaterialTheme.typography.titleSmall)
                // Stores the selected value as given by the picker. New categories default to the
                // first entry's hex.
                EntityColorPicker(selected = color, onSelected = { color = it })
                // Without candidates there is no parent choice, so parentId stays at its initial
                // value.
                if (parents.isNotEmpty()) {
                    Text(stringResource(R.string.category_parent), style = MaterialTheme.typography.titleSmall)
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // "None" selects top-level placement by clearing parentId.
                        FilterChip(selected = parentId == null, onClick = { parentId = null }, label = { Text(stringResource(R.string.category_parent_none)) })
                    }
                    // The candidates are laid out three per row. Seven parents give rows of 3, 3
                    // and 1.
                    parents.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { parent ->
                                FilterChip(selected = parentId == parent.id, onClick = { parentId = parent.id }, label = { Text(categoryName(parent)) })
                            }
                        }
                    }
                }
                // Only present for an existing category. The route closes the editor once
                // archiving completes.
                onArchive?.let {
                    TextButton(onClick = it, enabled = !working) { Text(stringResource(R.string.category_archive)) }
                }
            }
        }
    }
}

/**
 * Draws a top-level category with its children inside one outlined card. The children and the
 * add-subcategory button appear or hide according to expanded. Move callbacks for the parent and
 * for each child are routed separately.
 */
@Composable
internal fun CategoryGroupCard(
    category: ManagedCategory,
    children: List<ManagedCategory>,
    expanded: Boolean,
    reordering: Boolean,
    enabled: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onToggle: () -> Unit,
    onEdit: (ManagedCategory) -> Unit,
    onDelete: (ManagedCategory) -> Unit,
    onAddSubcategory: (ManagedCategory) -> Unit,
    onMove: (Int) -> Unit,
    onMoveChild: (ManagedCategory, Int) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
    ) {
        Column {
            // The trailing slot holds the expand toggle, and only when there are children to
            // reveal.
            CategoryRow(category, enabled, reordering, canMoveUp, canMoveDown, onEdit, onDelete, onMove) {
                if (children.isNotEmpty()) {
                    IconButton(onClick = onToggle, enabled = enabled) {
                        Icon(
                            if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                            stringResource(if (expanded) R.string.category_collapse_action else R.string.category_expand_action),
                        )
                    }
                }
            }
            // Child rows are indented. Their move limits come from their position: with three
            // children, the first cannot move up and the last cannot move down.
            if (expanded) {
                children.forEachIndexed { index, child ->
                    Box(Modifier.padding(start = 24.dp)) {
                        // The child row's direction is wrapped together with the child, so
                        // onMoveChild knows which child moved.
                        CategoryRow(child, enabled, reordering, index > 0, index < children.lastIndex, onEdit, onDelete, { onMoveChild(child, it) }) {}
                    }
                }
            }
            // A collapsed card that has children hides the add button. A childless card always
            // shows it, so a first subcategory can be added without expanding.
            if (expanded || children.isEmpty()) {
                TextButton(onClick = { onAddSubcategory(category) }, enabled = enabled, modifier = Modifier.padding(start = 16.dp)) {
                    Text(stringResource(R.string.category_add_subcategory))
                }
            }
        }
    }
}

/**
 * One category line: icon, name button for editing, then move arrows in reorder mode or a delete
 * button otherwise, followed by the caller's trailing content.
 */
@Composable
private fun CategoryRow(
    category: ManagedCategory,
    enabled: Boolean,
    reordering: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onEdit: (ManagedCategory) -> Unit,
    onDelete: (ManagedCategory) -> Unit,
    onMove: (Int) -> Unit,
    trailing: @Composable () -> Unit,
) {
    // Built-in categories show the translated name.
    val name = categoryName(category)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative because the name is shown next to it. The tint falls back to the
        // theme primary color.
        CategoryEntityIcon(
            value = category.icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = categoryEntityColor(category.color, MaterialTheme.colorScheme.primary),
            customIconPath = category.customIconPath,
        )
        // The name fills the free width and opens the editor when tapped.
        TextButton(onClick = { onEdit(category) }, enabled = enabled, modifier = Modifier.weight(1f)) {
            Text(name, modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface)
        }
        // Reorder mode swaps delete for up and down arrows, which report -1 and 1. Each arrow is
        // also disabled at its end of the list.
        if (reordering) {
            IconButton(onClick = { onMove(-1) }, enabled = enabled && canMoveUp) {
                Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.category_move_up))
            }
            IconButton(onClick = { onMove(1) }, enabled = enabled && canMoveDown) {
                Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.category_move_down))
            }
        } else {
            // Delete only reports the category. The caller decides whether to confirm it.
            IconButton(onClick = { onDelete(category) }, enabled = enabled) {
                Icon(Icons.Rounded.Delete, stringResource(R.string.category_delete))
            }
        }
        // Empty for child rows. For top-level rows it carries the expand toggle.
        trailing()
    }
}

/**
 * An archived category drawn in muted colors with a caller-supplied breadcrumb. It offers only
 * unarchive and delete, and both are plain callbacks owned by the caller.
 */
@Composable
internal fun ArchivedCategoryRow(
    category: ManagedCategory,
    breadcrumb: String,
    enabled: Boolean,
    onUnarchive: () -> Unit,
    onDelete: () -> Unit,
) {
    // Same row size and spacing as CategoryRow, so both lists line up.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The muted tint replaces the category color, which sets archived rows apart.
        CategoryEntityIcon(
            value = category.icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            customIconPath = category.customIconPath,
        )
        // The breadcrumb takes the free width and is shown as given.
        Text(breadcrumb, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Unarchive has no confirmation step in this row.
        IconButton(onClick = onUnarchive, enabled = enabled) {
            Icon(Icons.Rounded.Unarchive, stringResource(R.string.category_unarchive))
        }
        // Delete is tinted with the error color here. It is a separate callback, and the route
        // sends it to its confirmation dialog.
        IconButton(onClick = onDelete, enabled = enabled) {
            Icon(Icons.Rounded.Delete, stringResource(R.string.category_delete), tint = MaterialTheme.colorScheme.error)
        }
    }
}
