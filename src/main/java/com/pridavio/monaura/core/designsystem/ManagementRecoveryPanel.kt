/*
 * Shows a centered message above either a progress spinner, while busy is true, or a text button
 * that calls onRetry; the caller switches between them by toggling busy around its retry work.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
/**
 * Provides recovery panel within shared Material-based interface building blocks.
 */
fun ManagementRecoveryPanel(
    message: String,
    retryLabel: String,
    busy: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The polite live region lets accessibility services announce the message when it changes,
    // without interrupting speech already in progress.
    Column(
        modifier = modifier
            .padding(24.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        // While busy, the button is not composed at all, so onRetry cannot be triggered again from
        // this panel until busy turns false.
        if (busy) {
            CircularProgressIndicator()
        } else {
            // A 44dp minimum height keeps the touch target usable even for a short label.
            TextButton(
                onClick = onRetry,
                modifier = Modifier.heightIn(min = 44.dp),
            ) {
                Text(retryLabel)
            }
        }
    }
}
