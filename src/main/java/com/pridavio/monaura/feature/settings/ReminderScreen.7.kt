package com.pridavio.monaura.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ReminderIcon(
    icon: ImageVector,
    large: Boolean = false,
    accent: Boolean = true
) {
    val tint = when {
        accent -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The circle reuses the glyph tint at 10% alpha, so the halo always matches the glyph colour.
    // Large icons get a fixed 20.dp glyph; others use ReminderLayout.iconGlyph.
    Box(
        modifier = Modifier
            .size(if (large) ReminderLayout.largeIcon else ReminderLayout.icon)
            .background(color = tint.copy(alpha = 0.10f), shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // With a null contentDescription, accessibility services skip this glyph.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(if (large) 20.dp else ReminderLayout.iconGlyph),
            tint = tint,
        )
    }
}

@Composable
private fun ReminderStatus(text: String, active: Boolean) {
    val tint = when {
        active -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Background is applied before padding, so the 12% fill also covers the 9.dp side padding.
    // heightIn keeps the pill at least 30.dp tall, taller than the 10.sp text alone.
    Row(
        modifier = Modifier
            .background(color = tint.copy(alpha = 0.12f), shape = CircleShape)
            .heightIn(min = 30.dp)
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the tint at full alpha, so it stands out against the same colour at 12%
        // behind it.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(color = tint, shape = CircleShape),
        )
        Text(
            text = text,
            color = tint,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ReminderCaption(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}
