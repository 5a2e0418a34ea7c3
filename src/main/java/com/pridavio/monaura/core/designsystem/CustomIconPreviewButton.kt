/*
 * Renders a full-width tappable card that previews a custom icon image above an action row, and
 * calls onChoose when tapped. The top area shows a spinner while loading. Otherwise it shows the
 * image at path through EntityMediaImage, passing a text label and an add-photo icon as fallback
 * content, and an optional badge is layered on top. Accessibility is handled at card level: the
 * surface announces actionLabel, and the action row's own semantics are cleared so the label is
 * not read twice.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CustomIconPreviewButton(
    path: String?,
    actionLabel: String,
    unavailableLabel: String,
    enabled: Boolean,
    loading: Boolean,
    onChoose: () -> Unit,
    modifier: Modifier = Modifier,
    badge: @Composable BoxScope.() -> Unit = {},
) {
    // Read once and reused for the border (35% alpha), the action row background (10% alpha), the
    // icons and the label text, so every tint follows the same theme colour.
    val accessibleIconColor = MaterialTheme.colorScheme.primary
    // Clicks need both flags to agree: enabled = true with loading = true gives false, so taps are
    // ignored while a choice is in progress.
    Surface(
        onClick = onChoose,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(IconPreviewTokens.radius),
        color = MonauraSurfaceColors.elevated,
        border = BorderStroke(1.dp, accessibleIconColor.copy(alpha = 0.35f)),
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = actionLabel
                // A polite live region is set only while loading, so screen readers announce the
                // change without interrupting; otherwise no live region is set.
                if (loading) liveRegion = LiveRegionMode.Polite
            },
    ) {
        Column {
            Box(
                modifier = Modifier.fillMaxWidth().height(IconPreviewTokens.previewHeight),
                contentAlignment = Alignment.Center,
            ) {
                // Loading takes precedence over path, so even a non-null path shows only the
                // spinner until loading is false.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp))
                } else {
                    // The nullable path is passed through unchanged, and ContentScale.Fit keeps
                    // the whole image visible inside the padded preview area.
                    EntityMediaImage(
                        path = path,
                        modifier = Modifier.fillMaxSize().padding(IconPreviewTokens.padding),
                        contentScale = ContentScale.Fit,
                        fallbackLabel = {
                            Text(
                                text = unavailableLabel,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        fallbackIcon = {
                            Icon(
                                imageVector = Icons.Rounded.AddPhotoAlternate,
                                contentDescription = null,
                                modifier = Modifier.size(30.dp),
                                tint = accessibleIconColor,
                            )
                        },
                    )
                }
                // The badge is called after the spinner or image in the same Box, so it draws on
                // top of them. Its BoxScope receiver lets the caller align it, and the default
                // empty lambda draws nothing.
                badge()
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(accessibleIconColor.copy(alpha = 0.1f))
                    .heightIn(min = IconPreviewTokens.actionHeight)
                    .padding(horizontal = IconPreviewTokens.padding, vertical = 8.dp)
                    .clearAndSetSemantics { },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icons are decorative, so they have no content description; the row's meaning
                // comes from the label.
                Icon(
                    imageVector = Icons.Rounded.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accessibleIconColor,
                )
                Text(
                    text = actionLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = accessibleIconColor,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accessibleIconColor,
                )
            }
        }
    }
}
