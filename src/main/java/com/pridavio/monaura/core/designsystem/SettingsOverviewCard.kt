/*
 * Builds the shared pieces of a settings overview card in Compose: a bordered, rounded container
 * with a surface-to-primary gradient, a circular tinted icon badge, and a heading block.
 * SettingsOverviewSurface lays out the caller's content in a padded column with even gaps.
 * SettingsOverviewHeading places a SettingsOverviewIcon beside or above a column holding an
 * optional eyebrow, the title and an optional detail line. Spacing, radius and sizes come from
 * SettingsOverviewTokens, and the tint strength depends on MonauraSemanticColors.isDark.
 */
package com.pridavio.monaura.core.designsystem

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun SettingsOverviewSurface(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The Surface is transparent so the gradient drawn by the inner Column is what shows, clipped
    // to the rounded shape; the border stays faint at 8% onSurface alpha.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = SettingsOverviewTokens.minimumHeight),
        shape = RoundedCornerShape(SettingsOverviewTokens.radius),
        color = Color.Transparent,
        border = BorderStroke(
            width = 0.8.dp,
            color = colors.onSurface.copy(alpha = 0.08f),
        ),
    ) {
        // Gradient and padding sit on the Column rather than the Surface, so the background covers
        // the whole padded area under the content.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            colors.surface,
                            colors.primary.copy(
                                alpha = if (MonauraSemanticColors.isDark) 0.18f else 0.12f,
                            ),
                        ),
                    ),
                )
                .padding(SettingsOverviewTokens.inset),
            verticalArrangement = Arrangement.spacedBy(SettingsOverviewTokens.gap),
            content = content,
        )
    }
}

@Composable
fun SettingsOverviewIcon(icon: ImageVector) {
    // The badge uses the same primary alpha as the card gradient (0.18 dark, 0.12 light), so it
    // matches the card's tint.
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primary.copy(
            alpha = if (MonauraSemanticColors.isDark) 0.18f else 0.12f,
        ),
    ) {
        Box(
            modifier = Modifier.size(SettingsOverviewTokens.iconSize),
            contentAlignment = Alignment.Center,
        ) {
            // Null contentDescription treats the glyph as decorative, since the heading text
            // carries the meaning; an 18dp icon is centred in the token-sized circle.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

@Composable
fun SettingsOverviewHeading(
    icon: ImageVector,
    title: String,
    eyebrow: String? = null,
    detail: String? = null,
) {
    // Kept as one lambda so both layout branches below render the same text column.
    val titleContent: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // A null eyebrow adds no Text and no spacing slot; a present one is uppercased with
            // the default locale.
            eyebrow?.let { value ->
                Text(
                    text = value.uppercase(Locale.getDefault()),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.3.sp,
                )
            }
            // Only the title is marked as a heading, so screen readers can jump to it.
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.3).sp,
                lineHeight = 25.sp,
            )
            detail?.let { value ->
                Text(
                    text = value,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 15.sp,
                )
            }
        }
    }

    // At large font scales the icon is stacked above the text instead of beside it.
    if (LocalDensity.current.fontScale >= 1.5f) {
        // For example, a font scale of 1.5 or more takes this branch, while 1.3 stays in the row
        // layout.
        Column(verticalArrangement = Arrangement.spacedBy(SettingsOverviewTokens.gap)) {
            SettingsOverviewIcon(icon = icon)
            titleContent()
        }
    } else {
        Row(
            verticalAlignment = if (eyebrow == null && detail == null) {
                Alignment.CenterVertically
            } else {
                Alignment.Top
            },
            horizontalArrangement = Arrangement.spacedBy(SettingsOverviewTokens.gap),
        ) {
            SettingsOverviewIcon(icon = icon)
            // weight(1f) gives the text all width left after the icon, so long titles wrap instead
            // of pushing the icon out.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                titleContent()
            }
        }
    }
}
