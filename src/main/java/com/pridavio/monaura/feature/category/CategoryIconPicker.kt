/*
 * Lets the user pick a category icon from three tabs: symbol glyphs, emoji, or a custom image. The
 * symbol and emoji tabs share one search field, one row of group chips and one four-column grid,
 * all fed by CategoryIconCatalog.options, and the result goes back through onSelected. The custom
 * tab hands off to CategoryCustomIconPanel and an online cover library, whose bytes return through
 * onOnlineImage. Tab, group, query and emoji text are saved state; switching tabs resets the last
 * three together, and changing tab, group or query scrolls the grid back to the top.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.LocalProUi
import com.pridavio.monaura.core.designsystem.MonauraSearchField
import com.pridavio.monaura.core.designsystem.MonauraSurfaceColors
import com.pridavio.monaura.core.designsystem.OnlineCardCoverCatalog
import com.pridavio.monaura.core.designsystem.OnlineCardCoverLibrary
import com.pridavio.monaura.core.designsystem.ProBadge
import com.pridavio.monaura.core.designsystem.firstCategoryEmoji
import com.pridavio.monaura.core.domain.CategoryIconCatalog

/**
 * Owns no icon data itself: the caller passes the current icon string, an optional custom image
 * path and a loading flag, and gets changes back only through the callbacks. When LocalProUi is
 * present, the custom tab, image choosing and the online library are routed through
 * proUi.restricted rather than run directly.
 */
@Composable
internal fun CategoryIconPicker(
    selected: String,
    enabled: Boolean,
    customIconPath: String?,
    loading: Boolean,
    onChooseImage: () -> Unit,
    onRemoveImage: () -> Unit,
    onSelected: (String) -> Unit,
    onOnlineImage: (ByteArray) -> Unit,
) {
    // Tabs: 0 = symbols, 1 = emoji, 2 = custom image.
    var currentTab by rememberSaveable {
        // The starting tab is worked out once, since rememberSaveable ignores later changes to
        // customIconPath or selected. A custom path wins and gives 2. Otherwise, an emoji string
        // that firstCategoryEmoji returns unchanged gives 1, and anything else, such as a symbol
        // glyph, falls back to 0.
        mutableIntStateOf(
            when {
                customIconPath != null -> 2
                firstCategoryEmoji(selected) == selected -> 1
                else -> 0
            },
        )
    }
    // Recomputed on every recomposition, so the groups, the font and the spoken descriptions below
    // all follow the active tab.
    val emojiSet = currentTab == 1
    val proUi = LocalProUi.current
    // This uses plain remember, not rememberSaveable, so an open library is not restored after the
    // activity is recreated.
    var showOnlineLibrary by remember { mutableStateOf(false) }
    if (showOnlineLibrary) {
        // On selection the dialog is closed first, then the bytes are delivered, passing through
        // proUi.restricted when a proUi is present.
        OnlineCardCoverLibrary(
            onSelect = { bytes ->
                showOnlineLibrary = false
                if (proUi != null) proUi.restricted { onOnlineImage(bytes) } else onOnlineImage(bytes)
            },
            onCancel = { showOnlineLibrary = false },
            catalog = OnlineCardCoverCatalog.CATEGORY_ICONS,
        )
    }
    // This is an index into the current groups list, not a key, so it is reset to 0 whenever the
    // tab changes (the symbol and emoji lists differ).
    var selectedGroup by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    var emojiText by rememberSaveable { mutableStateOf("") }
    // Symbols and emoji use separate group lists from the same catalog, chosen by the active tab.
    val groups = if (emojiSet) CategoryIconCatalog.emoji else CategoryIconCatalog.symbols
    // Maps catalog group keys to localized chip labels. It is also given to options, and a group
    // key missing here shows an empty chip label through orEmpty.
    val groupLabels = mapOf(
        "food" to stringResource(R.string.category_icons_food),
        "transportation" to stringResource(R.string.category_icons_transportation),
        "shopping" to stringResource(R.string.category_icons_shopping),
        "entertainment" to stringResource(R.string.category_icons_entertainment),
        "health" to stringResource(R.string.category_icons_health),
        "education" to stringResource(R.string.category_icons_education),
        "home" to stringResource(R.string.category_icons_home),
        "finance" to stringResource(R.string.category_icons_finance),
        "work" to stringResource(R.string.category_icons_work),
        "everyday" to stringResource(R.string.category_icons_everyday),
        "clothing" to stringResource(R.string.category_icons_clothing),
        "gifts" to stringResource(R.string.category_icons_gifts),
        "documents" to stringResource(R.string.category_icons_documents),
        "other" to stringResource(R.string.category_icons_other),
        "fruit_and_produce" to stringResource(R.string.category_icons_fruit_and_produce),
        "drinks_and_treats" to stringResource(R.string.category_icons_drinks_and_treats),
        "animals" to stringResource(R.string.category_icons_animals),
        "nature" to stringResource(R.string.category_icons_nature),
    )
    // Rebuilt on each recomposition from the active groups, the selected group index and the
    // search text. The result is a list of strings that serve both as the displayed glyph and as
    // the grid item key.
    val icons = CategoryIconCatalog.options(
        groups = groups,
        selectedGroup = selectedGroup,
        query = query,
        labels = groupLabels,
    )
    val listState = rememberLazyGridState()
    // Runs on first composition and again whenever any of the three keys changes, so a new tab,
    // group or query never opens mid-list.
    LaunchedEffect(currentTab, selectedGroup, query) {
        listState.scrollToItem(0)
    }
    val colors = MaterialTheme.colorScheme
    val tabShape = RoundedCornerShape(16.dp)
    // Read here because the semantics block for each grid cell is not composable and cannot call
    // stringResource.
    val resources = LocalContext.current.resources
    val searchPlaceholder = stringResource(R.string.category_search_icons)
    // Resolved during composition so the text field's semantics lambda can set it as the content
    // description.
    val emojiInputLabel = stringResource(R.string.category_emoji_input)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(
            shape = tabShape,
            color = colors.surface,
        ) {
            // Built as a lambda taking a Modifier so the same three tabs can be placed in either
            // the Column or the Row below, each caller supplying its own sizing.
            val tabs: @Composable (Modifier) -> Unit = { modifier ->
                    listOf(
                        0 to R.string.category_icons_symbols,
                        1 to R.string.category_icons_emoji,
                        2 to R.string.category_icons_custom,
                    ).forEach { (index, labelRes) ->
                        val isTabSelected = currentTab == index
                        // The reset of group, query and emoji text is bundled into selectTab so it
                        // happens only if the tab switch actually runs. For index 2 with a proUi
                        // present, it goes through proUi.restricted; every other case switches
                        // directly.
                        ContentSurface(
                            onClick = {
                                val selectTab = {
                                    currentTab = index
                                    selectedGroup = 0
                                    query = ""
                                    emojiText = ""
                                }
                                if (index == 2 && proUi != null) proUi.restricted(selectTab) else selectTab()
                            },
                            modifier = modifier
                                .heightIn(min = 44.dp)
                                .semantics {
                                    // Written as this.selected because the composable's own
                                    // selected parameter would otherwise shadow the semantics
                                    // property.
                                    role = Role.Tab
                                    this.selected = isTabSelected
                                },
                            enabled = enabled,
                            shape = RoundedCornerShape(12.dp),
                            color = if (isTabSelected) colors.primary.copy(alpha = 0.14f) else colors.surface,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(
                                    6.dp,
                                    Alignment.CenterHorizontally,
                                ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The decorative icon is dropped at font scale 1.5 or more, the
                                // same threshold at which the tabs stack vertically, which leaves
                                // the label more room.
                                if (LocalDensity.current.fontScale < 1.5f) Icon(
                                    imageVector = when (index) {
                                        1 -> Icons.Rounded.EmojiEmotions
                                        2 -> Icons.Rounded.Image
                                        else -> Icons.Rounded.AutoAwesome
                                    },
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = if (isTabSelected) colors.primary else colors.onSurfaceVariant,
                                )
                                // weight with fill = false lets a long label shrink and take up
                                // the Row's leftover width without forcing the label to stretch
                                // when it is short.
                                Text(
                                    text = stringResource(labelRes),
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = if (isTabSelected) colors.primary else colors.onSurfaceVariant,
                                    fontSize = 12.sp,
                                )
                                // The badge marks only the custom tab, and only when a proUi
                                // exists and reports the user is not pro.
                                if (index == 2 && proUi != null && !proUi.isPro) {
                                    ProBadge()
                                }
                            }
                        }
                    }
            }
            // At large font scales each tab takes a full-width row, for example at scale 1.6 the
            // tabs stack as three lines. Below that, the three tabs share one row through equal
            // weights.
            if (LocalDensity.current.fontScale >= 1.5f) {
                Column(
                    modifier = Modifier.padding(4.dp).selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    tabs(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    modifier = Modifier.padding(4.dp).selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    tabs(Modifier.weight(1f))
                }
            }
        }
        // Removing an image calls onRemoveImage directly, while choosing a file or opening the
        // online library goes through proUi.restricted when a proUi is present.
        if (currentTab == 2) {
            CategoryCustomIconPanel(
                path = customIconPath,
                enabled = enabled,
                loading = loading,
                onChoose = { if (proUi != null) proUi.restricted(onChooseImage) else onChooseImage() },
                onRemove = onRemoveImage,
                onOnline = {
                    if (proUi != null) proUi.restricted { showOnlineLibrary = true } else showOnlineLibrary = true
                },
            )
        } else {
            // Each keystroke updates query, which rebuilds the icon list through options and
            // triggers the scroll-to-top effect.
            MonauraSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = searchPlaceholder,
                clearDescription = stringResource(R.string.category_clear_search),
                enabled = enabled,
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are keyed by group key, but selection is stored by position, so
                // selectedGroup always refers to an index in the currently shown groups list.
                itemsIndexed(
                    items = groups,
                    key = { _, group -> group.key },
                ) { index, group ->
                    FilterChip(
                        selected = selectedGroup == index,
                        onClick = { selectedGroup = index },
                        enabled = enabled,
                        label = {
                            Text(
                                text = groupLabels[group.key].orEmpty(),
                                maxLines = 1,
                            )
                        },
                        shape = RoundedCornerShape(10.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = if (selectedGroup == index) {
                                colors.primary.copy(alpha = 0.14f)
                            } else {
                                colors.surface
                            },
                            labelColor = colors.onSurfaceVariant,
                            selectedContainerColor = colors.primary.copy(alpha = 0.16f),
                            selectedLabelColor = colors.primary,
                        ),
                    )
                }
            }
            // A fixed height gives the lazy grid a bounded viewport inside the Column, so it
            // scrolls its four columns of icons internally.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp),
                state = listState,
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the emoji tab gets a free-text field, spanning the full row through
                // maxLineSpan, for entering an emoji that is not in the catalog.
                if (emojiSet) {
                    item(key = "input", span = { GridItemSpan(maxLineSpan) }) {
                        // The raw text is always stored, but onSelected fires only when
                        // firstCategoryEmoji finds an emoji. Typing plain letters therefore leaves
                        // the current selection unchanged.
                        OutlinedTextField(
                            value = emojiText,
                            onValueChange = {
                                emojiText = it
                                firstCategoryEmoji(it)?.let(onSelected)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics { contentDescription = emojiInputLabel },
                            enabled = enabled,
                            placeholder = { Text(stringResource(R.string.category_emoji_input)) },
                            singleLine = true,
                            shape = tabShape,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MonauraSurfaceColors.elevated,
                                unfocusedContainerColor = MonauraSurfaceColors.elevated,
                                unfocusedBorderColor = colors.outline.copy(alpha = 0.30f),
                            ),
                        )
                    }
                }
                // The empty message is an extra grid item spanning the full row. On the emoji tab
                // it appears below the input field, which stays usable.
                if (icons.isEmpty()) {
                    item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            stringResource(R.string.category_no_icons),
                            color = colors.onSurfaceVariant,
                        )
                    }
                }
                // Item keys are the icon strings themselves, so the list from options must not
                // repeat an icon.
                items(
                    count = icons.size,
                    key = { icons[it] },
                ) { index ->
                    val icon = icons[index]
                    // Any custom image path turns the highlight off, even if selected still
                    // matches a catalog icon.
                    val isSelectedIcon = selected == icon && customIconPath == null
                    ContentSurface(
                        onClick = { onSelected(icon) },
                        modifier = Modifier.semantics {
                            // The spoken text depends on whether the cell is an emoji or a symbol,
                            // using the Resources captured above.
                            contentDescription = icon.toSpokenCategoryText(emojiSet, resources)
                        },
                        enabled = enabled,
                        color = if (isSelectedIcon) colors.primary.copy(alpha = 0.14f) else colors.surface,
                    ) {
                        Box(
                            modifier = Modifier
                                .height(72.dp)
                                .padding(8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = icon,
                                fontSize = 40.sp,
                                fontFamily = CategoryIconFontFamily.takeUnless { emojiSet },
                                maxLines = 1,
                                overflow = TextOverflow.Clip,
                            )
                        }
                    }
                }
            }
        }
    }
}
