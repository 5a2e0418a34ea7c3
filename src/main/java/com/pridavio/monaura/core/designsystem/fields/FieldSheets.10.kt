/*
 * Shows a bottom sheet where the user picks tags for a transaction, searches them and creates new
 * ones. The selection is kept locally in `selected`, starting from `selectedIds`, and is passed to
 * `onTagsChanged` only when the sheet is dismissed. One text field does two jobs: its text filters
 * the list and is also the name of a new tag. A tag can be created in two ways. The add button
 * opens the caller's `colorPicker`, and the "create" row makes the tag at once with a random
 * color. Both go through `onCreateTag`, whose callback adds the new id to the selection and clears
 * the search.
 */
package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.MonauraBackHandler
import com.pridavio.monaura.core.designsystem.ProQuotaLabel
import com.pridavio.monaura.core.designsystem.R
import com.pridavio.monaura.core.domain.TransactionTagOption
import com.pridavio.monaura.core.domain.randomTagColor

/**
 * `onCreateTag` takes a name, a color and a callback that the caller runs with the new tag's id.
 * Free users are held to `MonauraBilling.FREE_TAG_LIMIT` existing tags. Passing a non-null
 * `onCreateTagProtected` lifts that check, although only `onCreateTag` is ever called.
 * `colorPicker` receives the tag name, the title, a confirm callback taking name and color, and a
 * cancel callback, in that order.
 */
@Composable
fun TagPickerSheet(
    title: String,
    tags: List<TransactionTagOption>,
    selectedIds: Set<String>,
    onDismiss: () -> Unit,
    onTagsChanged: (Set<String>) -> Unit,
    onCreateTag: (String, String, (String) -> Unit) -> Unit,
    colorPicker: @Composable (String, String, (String, String) -> Unit, () -> Unit) -> Unit,
    isProUser: Boolean = false,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 36.dp,
    onCreateTagProtected: ((String, String, (String) -> Unit) -> Unit)? = null,
    onSheetVisibleChange: (Boolean) -> Unit = {},
) {
    // `remember` has no key here, so the starting selection is read from `selectedIds` once. Later
    // changes to that parameter don't reach this state while the sheet stays in composition.
    val selected = remember { mutableStateOf(selectedIds) }
    val searchQuery = remember { mutableStateOf("") }
    val colorPickerVisible = remember { mutableStateOf(false) }
    // Holds the field's text. `searchQuery` mirrors it as the user types, but the create callbacks
    // reset only `searchQuery`.
    val newTagName = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Starts false and turns true in the effect after the first composition, so the sheet gets a
    // false-to-true change of `visible`. The effect runs again whenever `title` changes.
    var popped by remember { mutableStateOf(false) }
    LaunchedEffect(title) {
        popped = true
    }
    // The header close button and the drag dismissal both end here. The sheet is hidden, any open
    // color picker is closed, the caller gets the selection, and only then is it told of the
    // dismissal.
    fun dismissLocalSheets() {
        popped = false
        colorPickerVisible.value = false
        invokeWithSelectedTags(onTagsChanged, selected)
        onDismiss()
    }

    // The same dismissal function serves as the sheet's dismiss handler and as the top bar's close
    // action, so both paths report the selection the same way.
    MonauraDragDismissSheet(
        visible = popped,
        onDismiss = ::dismissLocalSheets,
        onVisibleChange = onSheetVisibleChange,
        modifier = modifier,
        sheetEdgeToEdge = false,
        showScrim = false,
        header = {
            MonauraSheetTopBar(
                title = title,
                onClose = ::dismissLocalSheets,
            )
        },
    ) { dragScrollState, dragNestedScrollConnection, dragOvershootScrollFling ->
        MonauraLiquidPanel(
            shape = RoundedCornerShape(32.dp),
            radius = 32.dp,
            modifier = Modifier.fillMaxWidth(),
            backdropSource = LocalAppBackdropSource.current,
            tint = if (com.pridavio.monaura.core.designsystem.theme.LocalAppIsDark.current) Color(0xFF4A4D58).copy(alpha = 0.36f) else Color(0xFF2E2741).copy(alpha = 0.08f),
            borderColor = Color.White.copy(alpha = if (com.pridavio.monaura.core.designsystem.theme.LocalAppIsDark.current) 0.14f else 0.16f),
            highlightAlpha = if (com.pridavio.monaura.core.designsystem.theme.LocalAppIsDark.current) 0.16f else 0.72f,
            refraction = false,
            dispersion = false,
        ) {
            ScreenSidePadding(modifier = Modifier.padding(top = 12.dp, bottom = bottomContentPadding)) {
                // Filtering is on the trimmed text, ignoring case. For example, " food " becomes
                // "food" and keeps both "Food" and "Seafood". Because "Food" equals the query
                // ignoring case, `exactMatch` is true and the create row stays hidden.
                val query = searchQuery.value.trim()
                val visibleTags = tags.filter {
                    query.isBlank() || it.name.contains(query, ignoreCase = true)
                }
                val exactMatch = visibleTags.any { it.name.equals(query, ignoreCase = true) }
                // `Int.MAX_VALUE` makes the `tags.size < maxTags` checks below always pass for pro
                // users.
                val maxTags = if (isProUser) Int.MAX_VALUE else MonauraBilling.FREE_TAG_LIMIT

                Column(
                    modifier = Modifier
                        .getOverscrollContainerModifier(dragScrollState, dragOvershootScrollFling, dragNestedScrollConnection),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The empty notice appears only when there are no tags at all and no query. If
                    // there are no tags but there is a query, the empty list is drawn and the
                    // create row can still appear below it.
                    if (tags.isEmpty() && query.isBlank()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 320.dp)
                                .padding(vertical = 38.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            InfoPill(Icons.Rounded.Sell, stringResource(R.string.field_tags_empty))
                        }
                    } else {
                        VerticalLiquidList(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 420.dp)
                                .getOverscrollContainerModifier(dragScrollState, dragOvershootScrollFling, dragNestedScrollConnection),
                            scrollState = dragScrollState,
                        ) {
                            // Only tags that match the filter are drawn. Selected tags that are
                            // filtered out stay in `selected` and are still reported on dismissal.
                            visibleTags.forEach { option ->
                                TagPickerOptionRow(
                                    option = option,
                                    checked = option.id in selected.value,
                                    onClick = { toggleTagSelection(option.id in selected.value, option, selected) },
                                )
                            }
                        }
                    }

                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn(
                            tween(
                                180,
                                delayMillis = 42,
                                easing = EaseOutCubic
                            )
                        ) + slideInVertically(
                            initialOffsetY = { it / 3 },
                            animationSpec = tween(
                                190,
                                delayMillis = 42,
                                easing = EaseOutCubic
                            )
                        )
                    ) {
                        // Inline entry row: typing here both names a new tag and searches the
                        // existing ones.
                        SheetSection {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Each edit updates the name and the search together and clears
                                // any shown error, so a limit message goes away once the user
                                // changes the text.
                                BasicTextField(
                                    value = newTagName.value,
                                    onValueChange = {
                                        newTagName.value = it
                                        searchQuery.value = it
                                        createError.value = null
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .focusRequester(focusRequester),
                                    singleLine = true,
                                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 15.sp,
                                    ),
                                    cursorBrush = SolidColor(getActionGold()),
                                    decorationBox = { innerTextField ->
                                        Box(
                                            modifier = Modifier.fillMaxWidth(),
                                            contentAlignment = Alignment.CenterStart,
                                        ) {
                                            // The placeholder checks the untrimmed text with
                                            // `isBlank`, so it also shows when the field holds
                                            // only spaces.
                                            if (newTagName.value.isBlank()) {
                                                Text(
                                                    text = stringResource(R.string.field_tags_placeholder),
                                                    color = getTextMuted(),
                                                    fontSize = 14.sp,
                                                )
                                            }
                                            innerTextField()
                                        }
                                    },
                                )
                                // While `creating` is true the button shows the saving text
                                // instead of the add icon and is disabled. It is also disabled
                                // when the trimmed name is empty.
                                BlackCommandButton(
                                    text = if (creating.value) stringResource(R.string.saving) else null,
                                    icon = if (creating.value) null else Icons.Rounded.Add,
                                    radius = 8.dp,
                                    height = 34.dp,
                                    horizontalPadding = 0.dp,
                                    showSheen = false,
                                    glow = MonauraGlow.Hidden,
                                    modifier = Modifier.width(82.dp),
                                    textColor = MaterialTheme.colorScheme.onPrimary,
                                    enabled = newTagName.value.trim().isNotEmpty() && !creating.value,
                                    onClick = {
                                        val name = newTagName.value.trim()
                                        if (name.isBlank()) return@BlackCommandButton
                                        if (onCreateTagProtected != null || tags.size < maxTags) {
                                            // This path doesn't create the tag itself. It opens
                                            // the color picker, which creates the tag from the
                                            // trimmed `newTagName` once a color is confirmed. The
                                            // keyboard is hidden so the picker isn't covered.
                                            createError.value = null
                                            colorPickerVisible.value = true
                                            keyboardController?.hide()
                                        } else {
                                            // Reached when a free user already has at least the
                                            // limit, for example `tags.size` equal to
                                            // `FREE_TAG_LIMIT`. The message is stored in
                                            // `createError` and shown as a warning pill further
                                            // down.
                                            createError.value = DesignStudioSpec.LimitTagsForFree
                                            keyboardController?.hide()
                                        }
                                    },
                                )
                            }
                        }

                        // The quick-create row appears only for a non-blank query that no existing
                        // tag name equals, ignoring case.
                        if (!exactMatch && query.isNotBlank()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            SheetSection {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(
                                            onClick = {
                                                if (onCreateTagProtected != null || tags.size < maxTags) {
                                                    createError.value = null
                                                    // Uses the trimmed `query`, not `newTagName`, and
                                                    // picks a random color, so no picker is shown. It
                                                    // passes the same limit check as the add button.
                                                    createTagWithRandomColor(onCreateTag, query, selected, searchQuery)
                                                } else {
                                                    createError.value = DesignStudioSpec.LimitTagsForFree
                                                }
                                            },
                                        )
                                        .heightIn(min = 62.dp)
                                        .padding(horizontal = 14.dp, vertical = 0.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(42.dp)
                                            .background(
                                                getActionGold().copy(alpha = 0.14f),
                                                CircleShape,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The progress spinner replaces the plus icon while
                                        // `creating` is true.
                                        if (creating.value) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(18.dp),
                                                strokeWidth = 2.dp,
                                            )
                                        } else {
                                            Icon(
                                                imageVector = Icons.Rounded.Add,
                                                contentDescription = null,
                                                modifier = Modifier.size(14.dp),
                                                tint = getActionGold(),
                                            )
                                        }
                                    }
                                    // The row's label is filled in with the trimmed query, so it
                                    // names exactly the tag that a click would create.
                                    Text(
                                        text = stringResource(R.string.field_tags_create, query),
                                        modifier = Modifier.weight(1f),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        lineHeight = 19.sp,
                                        maxLines = 2,
                                    )
                                    // `usedCount` is the total number of existing tags, not the
                                    // number currently shown after filtering.
                                    ProQuotaLabel(
                                        usedCount = tags.size,
                                        maxCount = 3,
                                    )
                                }
                            }
                        }
                    }

                    // Shown only when an error text exists, after the create controls, so a limit
                    // message appears right below the row that raised it.
                    if (!createError.value.isNullOrBlank()) {
                        InfoPill(icon = Icons.Rounded.Warning, text = createError.value.orEmpty(), modifier = Modifier.padding(top = 12.dp))
                        Spacer(Modifier.height(12.dp))
                    }

                    Spacer(Modifier.height(92.dp))
                }
            }
        }
    }

    // The color picker is emitted after the sheet and only while `colorPickerVisible` is true. It
    // gets the trimmed field text as the tag name and the sheet title.
    if (colorPickerVisible.value) {
        TagColorPickerContent(
            creating = creating.value,
            colorPickerVisible = colorPickerVisible,
            colorPicker = colorPicker,
            tagName = newTagName.value.trim(),
            title = title,
            onCreateTag = onCreateTag,
            selected = selected,
            searchQuery = searchQuery,
        )
    }
}

/**
 * Passes the selection as it is at the moment of the call. Dismissal calls this before
 * `onDismiss`, so the caller gets the final set first.
 */
private fun invokeWithSelectedTags(
    onTagsChanged: (Set<String>) -> Unit,
    selected: MutableState<Set<String>>
) {
    onTagsChanged(selected.value)
}

// Creates the tag straight from the query with a random color, then selects it and clears the query.
private fun createTagWithRandomColor(
    onCreateTag: (String, String, (String) -> Unit) -> Unit,
    query: String,
    selected: MutableState<Set<String>>,
    searchQuery: MutableState<String>,
) {
    // The selection changes only when the caller runs the callback with the new id. If the caller
    // never calls it, nothing is selected and the query stays as it is.
    onCreateTag(query, randomTagColor()) { id ->
        selected.value = selected.value + id
        searchQuery.value = ""
    }
}

/**
 * `checked` is the tag's state before the click. For example, with {a, b} selected, clicking a
 * gives {b} and clicking c gives {a, b, c}. Because a set is used, adding an id that is already
 * there changes nothing.
 */
private fun toggleTagSelection(
    checked: Boolean,
    option: TransactionTagOption,
    selected: MutableState<Set<String>>,
) {
    selected.value = if (checked) selected.value - option.id else selected.value + option.id
}

/**
 * Makes the same change to the set as `toggleTagSelection` and then returns true in every case.
 */
private fun toggleTagSelectionResult(
    checked: Boolean,
    option: TransactionTagOption,
    selected: MutableState<Set<String>>,
): Boolean {
    selected.value = if (checked) selected.value - option.id else selected.value + option.id
    return true
}

/**
 * Connects the caller's color picker to tag creation. It owns the back handling and the two picker
 * callbacks, and it closes the picker by writing to the shared `colorPickerVisible` state.
 */
@Composable
private fun TagColorPickerContent(
    creating: Boolean,
    colorPickerVisible: MutableState<Boolean>,
    colorPicker: @Composable (String, String, (String, String) -> Unit, () -> Unit) -> Unit,
    tagName: String,
    title: String,
    onCreateTag: (String, String, (String) -> Unit) -> Unit,
    selected: MutableState<Set<String>>,
    searchQuery: MutableState<String>,
) {
    // Closing is ignored while a tag is being created.
    MonauraBackHandler {
        // `creating` is the value from the latest recomposition. Back therefore closes the picker
        // only if no creation was in progress at that point.
        if (!creating) {
            colorPickerVisible.value = false
        }
    }

    // The arguments are positional and must match the `colorPicker` signature: name, title,
    // confirm, then cancel.
    colorPicker(
        tagName,
        title,
        { name, color -> onTagCreated(onCreateTag, selected, searchQuery, colorPickerVisible, name, color) },
        {
            // Cancel follows the same rule as back: the picker closes only when no creation is in
            // progress.
            if (!creating) {
                colorPickerVisible.value = false
            }
        },
    )
}

/**
 * Runs when the picker confirms a name and color. Unlike quick creation, the name and color come
 * from the picker, not from the query.
 */
private fun onTagCreated(
    onCreateTag: (String, String, (String) -> Unit) -> Unit,
    selected: MutableState<Set<String>>,
    searchQuery: MutableState<String>,
    colorPickerVisible: MutableState<Boolean>,
    name: String,
    color: String
) {
    // The picker stays open until the caller returns the new id. Then the tag is selected, the
    // search is cleared so the full list shows again, and the picker closes. If the callback never
    // runs, the picker remains open.
    onCreateTag(name, color) { tagId ->
        selected.value = selected.value + tagId
        searchQuery.value = ""
        colorPickerVisible.value = false
    }
}
