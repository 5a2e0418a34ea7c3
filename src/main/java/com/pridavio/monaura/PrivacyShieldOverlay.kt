/*
 * Draws a privacy cover: a circular mark with a shield badge, then a centred title and detail
 * text, all on the theme background. The two texts come from string resources and are read once
 * into locals. They feed both the visible texts and one combined accessibility description. An
 * accent colour is picked once and shared by the mark's letter and the badge.
 */
package com.pridavio.monaura

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pridavio.monaura.core.designsystem.MonauraAccentColors

@Composable
fun PrivacyShieldOverlay(
    modifier: Modifier = Modifier
) {
    val title = stringResource(R.string.privacy_overlay_title)
    val detail = stringResource(R.string.privacy_overlay_detail)
    val colors = MaterialTheme.colorScheme
    val isDefaultAccent = MonauraAccentColors.isDefault
    // When the app's accent is the default, the fixed dark accent is used and not the theme
    // primary. The shield tint below is paired with this choice, white on the default and
    // onPrimary otherwise, so the icon stays readable on the badge.
    val accent = if (isDefaultAccent) MonauraAccentColors.dark else colors.primary
    // clearAndSetSemantics drops every child's semantics, so screen readers hear only the combined
    // description set here. That is why the shield icon passes a null description.
    Box(
        modifier = modifier
            .background(colors.background)
            .safeDrawingPadding()
            .clearAndSetSemantics {
                // With title "Locked" and detail "Tap to unlock", the description is read as
                // "Locked. Tap to unlock".
                contentDescription = "$title. $detail"
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 92dp frame is larger than the 78dp circle it centres, leaving 7dp on each side.
            // The 34dp badge aligned to its bottom-end corner therefore overlaps the circle's
            // lower right edge.
            Box(
                modifier = Modifier.size(92.dp),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier.size(78.dp),
                    shape = CircleShape,
                    color = colors.surface,
                    border = BorderStroke(
                        width = 0.8.dp,
                        color = colors.outline.copy(alpha = 0.42f)
                    )
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "M",
                            color = accent,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // Declared after the circle, so it draws on top of it where the two overlap.
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(34.dp),
                    shape = CircleShape,
                    color = accent
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Rounded.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (isDefaultAccent) Color.White else colors.onPrimary
                        )
                    }
                }
            }

            Spacer(Modifier.size(24.dp))

            Text(
                text = title,
                color = colors.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.size(8.dp))

            // Uses onSurfaceVariant and a smaller size than the title, so the detail reads as
            // secondary text.
            Text(
                text = detail,
                color = colors.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
