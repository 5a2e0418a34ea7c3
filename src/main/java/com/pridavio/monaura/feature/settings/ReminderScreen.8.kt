package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.pridavio.monaura.core.designsystem.MonauraSpacing
import com.pridavio.monaura.core.designsystem.contentToggleable
import java.util.Locale

@Composable
private fun ReminderSectionTitle(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Uppercasing follows the device locale, so casing rules vary by language. The heading
    // semantics let screen readers jump between sections.
    Text(
        text = text.uppercase(Locale.getDefault()),
        modifier = modifier.semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = ReminderLayout.sectionFont,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = ReminderLayout.sectionTracking,
        lineHeight = ReminderLayout.sectionLine,
    )
}

/**
 * The thumb is white when checked and when unchecked. Only the track changes, and the unchecked
 * border is hidden.
 */
@Composable
private fun reminderSwitchColors(): SwitchColors =
    SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = MaterialTheme.colorScheme.primary,
        uncheckedThumbColor = Color.White,
        uncheckedTrackColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
        uncheckedBorderColor = Color.Transparent,
    )

/**
 * When enabled is false, both the row and the switch are disabled together.
 */
@Composable
private fun ReminderToggle(
    vector: ImageVector,
    title: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onChanged: (Boolean) -> Unit,
) {
    // The toggle modifier comes before padding, so the padded area also toggles. heightIn comes
    // after padding, so it sets the minimum content height and the row is taller by the vertical
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .contentToggleable(
                checked = checked,
                enabled = enabled,
                role = Role.Switch,
                onChanged = onChanged,
            )
            .padding(ReminderLayout.rowPadding)
            .heightIn(min = ReminderLayout.rowContent),
        horizontalArrangement = Arrangement.spacedBy(MonauraSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReminderIcon(vector)
        // The weight gives the text all the leftover width, which keeps the switch at the row's
        // end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MonauraSpacing.xSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
            )
            ReminderCaption(detail)
        }
        // The whole row handles toggling, so the switch itself takes no callback.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = reminderSwitchColors(),
        )
    }
}
