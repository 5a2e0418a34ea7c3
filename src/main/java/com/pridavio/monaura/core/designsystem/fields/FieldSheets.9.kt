package com.pridavio.monaura.core.designsystem.fields

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridavio.monaura.core.designsystem.ContentSurface
import com.pridavio.monaura.core.designsystem.MonauraRadii
import com.pridavio.monaura.core.designsystem.MonauraSearchField
import com.pridavio.monaura.core.designsystem.ProQuotaLabel
import com.pridavio.monaura.core.designsystem.ProUi
import com.pridavio.monaura.core.designsystem.R
import com.pridavio.monaura.core.domain.TransactionTagOption
import java.util.Locale

/**
 * This shape is shared by the create row, the empty-state panel and the tag list panel.
 */
private val EntrySheetPanelShape = RoundedCornerShape(MonauraRadii.panel)
/**
 * This is internal so other fields in this module can reuse the 14dp control corners.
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
    ui: ProUi,
    tagOptions: List<TransactionTagOption>,
    onCreateTag: (String, (String) -> Unit, () -> Unit) -> Unit,
    errorMessage: String?,
    visibleTags: List<TransactionTagOption>,
    newTagRequestedState: MutableState<Boolean>,
) {
    // These three values delegate to state the caller owns. Writes here update the caller's draft,
    // query and request flag, and they outlive this content.
    var draftTagIds by draftTagIdsState
    var searchQuery by searchQueryState
    var newTagRequested by newTagRequestedState
    // Done depends only on the loading flag, so an empty draft can still be submitted.
    val canFinishDraft = canFinishTagDraft(isLoading)

    fun submitDraft() {
        // The draft is a set, so the submitted list holds no duplicate ids. Its order follows the
        // set's iteration order.
        onSubmit(draftTagIds.toList())
    }

    // The first callback adds the returned id to the draft, so a newly created tag starts out
    // selected. The second callback empties the search field.
    fun createTag() {
        onCreateTag(
            normalizedNewTagName,
            { createdId -> draftTagIds = draftTagIds + createdId },
            { searchQuery = "" },
        )
    }

    // Only Done calls onSubmit. Closing passes nothing back.
    FieldSheetTitle(
        title = stringResource(R.string.field_tags_title),
        onClose = onClose,
        onDone = ::submitDraft,
        enabled = canFinishDraft,
    )
    // The height is capped before the scroll is applied, so anything taller than 600dp scrolls.
    // The padding comes after the scroll and therefore scrolls with the content, so the 34dp
    // bottom gap appears at the end of the list.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 600.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 10.dp, bottom = 34.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        MonauraSearchField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = stringResource(R.string.field_tags_search),
            clearContentDescription = stringResource(R.string.field_clear_search),
            height = 52.dp,
            containerColor = MaterialTheme.colorScheme.surface,
        )
        // The create row appears only for a non-empty name that no existing tag matches. A name
        // that already exists is never offered for creation.
        if (normalizedNewTagName.isNotEmpty() && matchingTag == null) {
            ContentSurface(
                onClick = {
                    if (!isLoading) {
                        // Creation goes through addTag with `ui` and the full option list.
                        // createTag runs only if addTag invokes the callback.
                        addTag(ui, tagOptions) { createTag() }
                    }
                },
                enabled = !isLoading,
                shape = EntrySheetPanelShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    0.8.dp,
                    actionGold.copy(alpha = 0.22f),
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
                        tint = actionGold,
                    )
                    Text(
                        text = normalizedNewTagName,
                        modifier = Modifier.weight(1f),
                        color = if (isLoading) {
                            // The name is dimmed while loading, matching the disabled row.
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // The quota is counted from all tag options, not from the visible list. For
                    // example, with 2 options and a limit of 3, the label gets 2 and 3.
                    ProQuotaLabel(visibleCount = tagOptions.size, limit = 3)
                }
            }
        }
        // The error text is shown only when a message is present and adds no space otherwise.
        errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // With no visible tags, a placeholder panel replaces the list and its header.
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
                                color = actionGold.copy(alpha = 0.14f),
                                shape = CircleShape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The search icon shows while a query is typed and the tag icon when the
                        // query is empty. The same message text is used in both cases.
                        Icon(
                            imageVector = if (searchQuery.isEmpty()) {
                                Icons.Rounded.LocalOffer
                            } else {
                                Icons.Rounded.Search
                            },
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = actionGold,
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
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label is uppercased with the device's default locale.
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
                    // This counts the whole draft, including ids with no row in the visible list.
                    // For example, 3 selected tags with only 1 visible shows 3.
                    Text(
                        text = stringResource(
                            R.string.field_tags_selected_count,
                            draftTagIds.size,
                        ),
                        color = if (draftTagIds.isEmpty()) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            actionGold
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
                        // `selected` is read once per composition and used by both click handlers.
                        // Toggling writes the caller's state, and the recomposition that follows
                        // recomputes it.
                        visibleTags.forEachIndexed { index, tag ->
                            val selected = tag.id in draftTagIds
                            val color = categoryColor(tag.color)
                            ContentSurface(
                                onClick = {
                                    draftTagIds = if (selected) {
                                        draftTagIds - tag.id
                                    } else {
                                        draftTagIds + tag.id
                                    }
                                },
                                modifier = Modifier.clearAndSetSemantics {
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
                                        // Returning true reports the accessibility click as
                                        // handled.
                                        true
                                    }
                                },
                                color = if (selected) {
                                    // A faint gold tint marks selected rows. Unselected rows leave
                                    // the panel colour showing.
                                    actionGold.copy(alpha = 0.077f)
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
                                    Icon(
                                        imageVector = if (selected) {
                                            Icons.Rounded.CheckBox
                                        } else {
                                            Icons.Rounded.CheckBoxOutlineBlank
                                        },
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (selected) {
                                            actionGold
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                                alpha = 0.65f,
                                            )
                                        },
                                    )
                                }
                            }
                            // Dividers go only between rows, so there is none after the last row
                            // and none when the list has a single tag.
                            if (index != visibleTags.lastIndex) {
                                // The 68dp indent lines the divider up with the tag name: 14dp row
                                // padding + 42dp circle + 12dp spacing = 68dp.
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
        // This button does not create a tag itself. It only sets the caller's newTagRequested
        // flag, and only through addTag.
        if (tagOptions.isNotEmpty()) {
            ContentSurface(
                onClick = { addTag(ui, tagOptions) { newTagRequested = true } },
                enabled = !isLoading,
                shape = ControlShape,
                color = actionGold.copy(alpha = 0.14f),
                border = BorderStroke(
                    0.8.dp,
                    actionGold.copy(alpha = 0.18f),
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
                        tint = actionGold,
                    )
                    Text(
                        text = stringResource(R.string.field_tag_new),
                        color = actionGold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // This uses the same count and limit as the create row, so both labels agree.
                    ProQuotaLabel(visibleCount = tagOptions.size, limit = 3)
                }
            }
        }
    }
}
