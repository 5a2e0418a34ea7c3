package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun SoundRow(
    soundId: String,
    label: String,
    selected: Boolean,
    enabled: Boolean,
    showActions: Boolean,
    onClick: () -> Unit,
    onPreview: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?
) {
    // Each row keeps its own menu state, which starts closed and survives recomposition.
    var moreMenuExpanded by remember { mutableStateOf(false) }
    ReminderOptionRow(
        title = label,
        selected = selected,
        enabled = enabled,
        onClick = onClick,
        trailing = {
            // 播放按钮：试听声音（静音除外）
            if (soundId != "silent") {
                // The preview button is disabled together with the row, and the "silent" sound
                // never gets one.
                IconButton(
                    onClick = onPreview,
                    modifier = Modifier.size(44.dp),
                    enabled = enabled
                ) {
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = stringResource(
                            R.string.reminder_preview,
                            label
                        ),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // 更多菜单：仅在 showActions 为 true 时显示
            if (showActions) {
                // The Box anchors the DropdownMenu to the more button, so the menu opens next to
                // it rather than at the row's edge.
                Box {
                    IconButton(
                        onClick = { moreMenuExpanded = true },
                        modifier = Modifier.size(44.dp),
                        enabled = enabled
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.MoreHoriz,
                            contentDescription = stringResource(
                                R.string.reminder_sound_actions,
                                label
                            )
                        )
                    }
                    DropdownMenu(
                        expanded = moreMenuExpanded,
                        onDismissRequest = { moreMenuExpanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.reminder_sound_edit)) },
                            onClick = {
                                moreMenuExpanded = false
                                onEdit?.invoke()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.reminder_sound_delete)) },
                            onClick = {
                                moreMenuExpanded = false
                                onDelete?.invoke()
                            }
                        )
                    }
                }
            }
        }
    )
}

@Composable
private fun ReminderDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = ReminderLayout.dividerInset),
        thickness = ReminderLayout.border,
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
    )
}
