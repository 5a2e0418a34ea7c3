/*
 * Draws a full-screen lock screen in Compose: a fingerprint badge, a heading, a message and an
 * unlock button, all centered on the theme background. The caller passes canAuthenticate, which
 * picks the message text and enables or dims the button, and onUnlock, which runs when the button
 * is tapped. The overlay never authenticates or hides itself, so dismissing it is up to the
 * caller. Back presses are consumed for as long as it stays composed.
 */
package com.pridavio.monaura

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Box adds no size of its own, so the caller's modifier must include a size such as
 * fillMaxSize for the overlay to cover the screen.
 */
@Composable
fun AppLockOverlay(
    canAuthenticate: Boolean,
    onUnlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Swallow back presses while the app is locked.
    BackHandler(enabled = true) {}

    // The background is applied before safeDrawingPadding, so the color also fills the area behind
    // system bars and cutouts while the content stays inside the safe area. Putting the padding
    // first would leave those inset areas uncovered.
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.size(78.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    width = 0.8.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.42f),
                ),
            ) {
                // The icon has no contentDescription because it is only decoration; the heading
                // text below gives screen readers the meaning.
                Icon(
                    imageVector = Icons.Rounded.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(21.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(modifier = Modifier.size(24.dp))
            Text(
                text = stringResource(R.string.app_lock_locked_title),
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.size(8.dp))
            // When canAuthenticate is false, the unavailable string replaces the detail prompt,
            // which matches the disabled button below.
            Text(
                text = stringResource(
                    if (canAuthenticate) R.string.app_lock_locked_detail else R.string.app_lock_locked_unavailable,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.size(24.dp))
            // enabled = canAuthenticate stops onUnlock from firing when authentication is not
            // possible. The colors are set by hand, so the only visual sign of the disabled state
            // is the alpha: 0.35 on the container and 0.45 on the icon and label.
            Surface(
                onClick = onUnlock,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = canAuthenticate,
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = if (canAuthenticate) 1f else 0.35f),
            ) {
                // Surface stretches its child to the full button width, so this Box is what
                // centers the icon and label. Without it, the Row would take the full width and
                // its content would sit at the start.
                Box(contentAlignment = Alignment.Center) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This icon also has no description, because the label next to it already
                        // names the action.
                        Icon(
                            imageVector = Icons.Rounded.Fingerprint,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onPrimary.copy(alpha = if (canAuthenticate) 1f else 0.45f),
                        )
                        Text(
                            text = stringResource(R.string.app_lock_unlock_action),
                            color = MaterialTheme.colorScheme.onPrimary.copy(alpha = if (canAuthenticate) 1f else 0.45f),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
