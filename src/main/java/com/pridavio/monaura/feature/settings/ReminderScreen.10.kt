/*
 * Draws one choosable sound entry: the inner row takes taps through contentSelectable with a
 * radio-button role, and the icon, text column and check mark are picked from the selected,
 * playing and soundType inputs.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.contentSelectable

// The sound row: a selectable row with an icon chosen by sound type,
// a label with an optional caption, and a check mark when selected.
@Composable
private fun SoundRow(
    selected: Boolean,
    enabled: Boolean,
    soundType: String,
    label: String,
    caption: String,
    modifier: Modifier = Modifier,
    playing: Boolean = false,
    onClick: () -> Unit,
) {
    // The outer Row takes the caller's modifier, while the inner Row fills it with weight(1f), so
    // the tappable area spans the whole width given.
    Row(modifier = modifier) {
        // heightIn keeps a minimum height of ReminderLayout.soundContent, so rows with and without
        // a caption start from the same floor.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = ReminderLayout.soundContent)
                .contentSelectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick,
                ),
            horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReminderIcon(
                vector = when {
                    // Branch order matters: silent wins over playing, so a silent row never shows
                    // the playing glyph; playing then wins over system_default, e.g. playing=true
                    // with soundType "system_default" shows GraphicEq.
                    soundType == "silent" -> Icons.Outlined.VolumeOff
                    playing -> Icons.Rounded.GraphicEq
                    soundType == "system_default" -> Icons.Outlined.Notifications
                    else -> Icons.Outlined.VolumeUp
                },
                selected = selected,
            )
            // weight(1f) gives the text column the leftover width, which pushes the check mark to
            // the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MonauraSpacing.xSmall),
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                )
                // An empty caption adds no second child, so spacedBy leaves no xSmall gap under
                // the label.
                if (caption.isNotEmpty()) {
                    ReminderCaption(caption)
                }
            }
            // The check mark has a null contentDescription; the same selected flag is also passed
            // to contentSelectable on the parent row.
            if (selected) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(ReminderLayout.iconGlyph),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
