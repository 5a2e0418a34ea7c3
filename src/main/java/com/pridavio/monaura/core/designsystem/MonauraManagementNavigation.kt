/*
 * Builds the top bar, action buttons and body layout for management screens. MonauraFieldTopAppBar
 * wraps MonauraManagementTopAppBar with a close-style navigation button and an optional checkmark
 * done action. MonauraManagementTopAppBar in turn forwards to MonauraCompactTopAppBar.
 * MonauraManagementLayout stacks a top bar over a body that fills the remaining height. Action
 * buttons take their size from the constants in MonauraManagementNavigation.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object MonauraManagementNavigation {
    /**
     * Used as the icon button size and as the text button's minimum height.
     */
    val touch: Dp = 48.dp
    val barHeight: Dp = 64.dp
    val inset: Dp = 16.dp
}

@Composable
fun MonauraFieldTopAppBar(
    title: String,
    cancelDescription: String,
    onCancel: () -> Unit,
    doneDescription: String = "",
    onDone: (() -> Unit)? = null,
    navigationEnabled: Boolean = true,
    doneEnabled: Boolean = true,
) {
    // With a null onDone no action is emitted, so doneDescription goes unused. The done action is
    // always selected, so it is tinted primary while enabled.
    MonauraManagementTopAppBar(
        title = title,
        navigateBack = onCancel,
        backDescription = cancelDescription,
        close = true,
        enabled = navigationEnabled,
        actions = {
            onDone?.let { done ->
                MonauraManagementAction(
                    icon = Icons.Rounded.Check,
                    description = doneDescription,
                    onClick = done,
                    selected = true,
                    enabled = doneEnabled
                )
            }
        }
    )
}

@Composable
internal fun MonauraManagementLayout(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    Column(modifier = modifier) {
        topBar()
        // weight(1f) gives the body whatever height the top bar leaves. clipToBounds stops
        // anything drawn past the body from painting over the bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
            content = content
        )
    }
}

@Composable
internal fun MonauraManagementTopAppBar(
    title: String,
    navigateBack: () -> Unit,
    backDescription: String,
    modifier: Modifier = Modifier,
    close: Boolean = false,
    enabled: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null
) {
    // Arguments are passed by position, and the fifth is always false here.
    MonauraCompactTopAppBar(
        title,
        navigateBack,
        backDescription,
        modifier,
        false,
        close = close,
        navigationEnabled = enabled
    ) {
        // A null actions lambda leaves the action slot empty.
        actions?.invoke(this)
    }
}

@Composable
internal fun MonauraManagementAction(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true
) {
    // Only a primary checkmark becomes a text button showing the description. Any other icon, or a
    // checkmark that is not primary, stays an icon button.
    if (primary && icon == Icons.Rounded.Check) {
        TextButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.heightIn(min = MonauraManagementNavigation.touch)
        ) {
            Text(description, maxLines = 1)
        }
    } else {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.size(MonauraManagementNavigation.touch)
        ) {
            // Disabled icons keep the inherited color. Enabled ones turn primary when selected, or
            // when primary with any icon except Add. Example: a primary, unselected Add keeps
            // LocalContentColor, while a primary Check never reaches here because it takes the
            // text-button branch.
            val tint = when {
                !enabled -> LocalContentColor.current
                selected || (primary && icon != Icons.Rounded.Add) ->
                    MaterialTheme.colorScheme.primary
                else -> LocalContentColor.current
            }
            // The description also serves as the icon's accessibility label.
            Icon(
                imageVector = icon,
                contentDescription = description,
                tint = tint,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
