/*
 * Draws a one-row Material 3 top bar with a back or close button, a single-line title and optional
 * trailing actions, on a transparent background. Callers either pass title text styled by a size
 * flag or supply their own title composable, which takes its place.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed because TopAppBar is experimental in Material 3. With includeStatusBar
 * false, all insets become zero, so the bar sits flush at the top instead of below the status bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonauraCompactTopAppBar(
    title: String,
    navigateBack: () -> Unit,
    backContentDescription: String,
    modifier: Modifier = Modifier,
    includeStatusBar: Boolean = true,
    titleContent: (@Composable () -> Unit)? = null,
    largeTitle: Boolean = false,
    close: Boolean = false,
    navigationEnabled: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The container and scrolled colors are both transparent, so content scrolling underneath adds
    // no tint.
    TopAppBar(
        modifier = modifier,
        title = {
            if (titleContent != null) {
                // A supplied titleContent replaces the title string entirely, so title is then
                // unused.
                titleContent()
            } else {
                // With largeTitle, the text is bold at MonauraPageTokens.titleSize; otherwise it
                // is semibold at 17 sp. Long text is cut with an ellipsis.
                Text(
                    text = title,
                    fontWeight = if (largeTitle) FontWeight.Bold else FontWeight.SemiBold,
                    fontSize = if (largeTitle) MonauraPageTokens.titleSize else 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        navigationIcon = {
            IconButton(
                onClick = navigateBack,
                modifier = Modifier.size(48.dp),
                enabled = navigationEnabled,
            ) {
                // The close flag swaps the arrow for an X but keeps the same description. The
                // auto-mirrored arrow flips in right-to-left layouts.
                Icon(
                    imageVector = if (close) Icons.Rounded.Close else Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = backContentDescription,
                    modifier = Modifier.size(24.dp),
                )
            }
        },
        actions = actions,
        windowInsets = if (includeStatusBar) TopAppBarDefaults.windowInsets else WindowInsets(
            0,
            0,
            0,
            0
        ),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
        ),
    )
}
