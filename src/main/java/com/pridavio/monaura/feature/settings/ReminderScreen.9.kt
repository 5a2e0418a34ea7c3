package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.pridavio.monaura.core.designsystem.MonauraShapes
import com.pridavio.monaura.core.designsystem.MonauraSpacing

/**
 * A row for one reminder sound, with its selection background, supporting text and
 * its preview, rename and delete actions. On narrow screens or large font scales the
 * actions move to a second row below the sound.
 */
@Composable
private fun SoundRow(
    id: String,
    name: String,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onPreview: () -> Unit,
    onRename: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Menu state is remembered per row, so opening one row's menu never opens another's.
    var menuOpen by remember { mutableStateOf(false) }
    val hasRename = onRename != null
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Read on every composition from the current configuration and font scale, so the layout can
    // switch between one row and two when these change.
    val stackSoundActions =
        ReminderLayout.stackSoundActions(
            screenWidthDp = configuration.screenWidthDp,
            fontScale = density.fontScale,
            hasCustomName = hasRename,
        )
    // Ids not listed here get an empty detail line.
    val supportingText =
        when (id) {
            "system_default" -> stringResource(R.string.reminder_system_detail)
            "register" -> stringResource(R.string.reminder_register_detail)
            "coin_drop" -> stringResource(R.string.reminder_coin_drop_detail)
            "coin_clink" -> stringResource(R.string.reminder_coin_clink_detail)
            "silent" -> stringResource(R.string.reminder_silent_detail)
            else -> ""
        }
    // Kept as a RowScope lambda so the weight below applies. The same content sits in the first
    // row in both layouts.
    val leadingContent: @Composable RowScope.() -> Unit = {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            enabled = enabled,
        )
        Spacer(Modifier.width(MonauraSpacing.small))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.tiny),
        ) {
            // One line with ellipsis, so a long name cannot push the preview and menu buttons out
            // of the row.
            Text(
                text = name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text =
                    if (hasRename) {
                        // A non-null rename callback is what marks a sound as custom. Its detail
                        // line is the custom label, the separator, then the detail text.
                        buildString {
                            append(stringResource(R.string.reminder_custom_sound_label))
                            append(stringResource(R.string.reminder_sound_detail_separator))
                            append(supportingText)
                        }
                    } else {
                        supportingText
                    },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // Placed either beside the leading content or in its own row. The two branches below never
    // both run, so it is composed once.
    val trailingContent: @Composable RowScope.() -> Unit = {
        val playButtonLabel = stringResource(R.string.reminder_preview_action)
        val moreOptionsLabel = stringResource(R.string.reminder_more_options)
        OutlinedButton(
            onClick = onPreview,
            shape = MonauraShapes.customNumeric,
            contentPadding = PaddingValues(horizontal = MonauraSpacing.medium, vertical = MonauraSpacing.small),
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = "$playButtonLabel $name" },
        ) {
            // Null because the button's semantics already give the preview label plus the sound
            // name, so each row's button reads differently.
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            Spacer(Modifier.width(MonauraSpacing.tiny))
            Text(playButtonLabel)
        }
        if (hasRename || onDelete != null) {
            Box {
                IconButton(
                    onClick = { menuOpen = true },
                    enabled = enabled,
                    modifier = Modifier.semantics { contentDescription = "$moreOptionsLabel $name" },
                ) {
                    // Null for the same reason as the play icon: the IconButton carries the
                    // combined label.
                    Icon(Icons.Filled.MoreVert, contentDescription = null)
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // The menu closes before each action runs, so it is not left open behind
                    // whatever the action shows.
                    if (onRename != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.custom_reminder_rename_action)) },
                            onClick = {
                                menuOpen = false
                                onRename()
                            },
                        )
                    }
                    if (onDelete != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.custom_reminder_delete_action)) },
                            onClick = {
                                menuOpen = false
                                onDelete()
                            },
                        )
                    }
                }
            }
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(
                    if (selected) {
                        // A faint primary tint marks the selected row. Unselected rows stay
                        // transparent.
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.045f)
                    } else {
                        Color.Transparent
                    },
                )
                .padding(horizontal = ReminderLayout.rowPadding, vertical = MonauraSpacing.small),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leadingContent()
            if (!stackSoundActions) {
                trailingContent()
            }
        }
        // In the stacked layout, the actions go in a second row aligned to the end, under the name
        // and detail.
        if (stackSoundActions) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                trailingContent()
            }
        }
    }
}
