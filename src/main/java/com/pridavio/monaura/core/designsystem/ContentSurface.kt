/*
 * Thin wrappers that route content rows, chips and tiles through Material3 Surface and the Compose
 * foundation click, selection and toggle modifiers. Callers use one set of parameter names (label,
 * checked, onChanged) instead of each API's own. Each function forwards its arguments unchanged
 * and keeps no state of its own.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role

/** A tappable surface for content rows, chips and tiles. */
@Composable
fun ContentSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    color: Color = MaterialTheme.colorScheme.surface,
    border: BorderStroke? = null,
    content: @Composable () -> Unit,
) {
    // The onClick overload of Surface makes the whole shape the touch target; when enabled is
    // false, clicks are ignored.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        color = color,
        border = border,
        content = content,
    )
}

/**
 * label is the accessibility click label, not visible text; null leaves the default announcement.
 */
fun Modifier.contentClickable(
    enabled: Boolean = true,
    label: String? = null,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = clickable(enabled = enabled, onClickLabel = label, role = role, onClick = onClick)

fun Modifier.contentSelectable(
    selected: Boolean,
    enabled: Boolean = true,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = selectable(selected = selected, enabled = enabled, role = role, onClick = onClick)

/**
 * onChanged receives the requested new value (the opposite of checked). The modifier keeps no
 * state, so the caller must store that value and pass it back as checked.
 */
fun Modifier.contentToggleable(
    checked: Boolean,
    enabled: Boolean = true,
    role: Role? = null,
    onChanged: (Boolean) -> Unit,
): Modifier = toggleable(value = checked, enabled = enabled, role = role, onValueChange = onChanged)

/**
 * When onLongClick is null, only taps are handled; label describes the tap action, not the long
 * click.
 */
fun Modifier.contentCombinedClickable(
    enabled: Boolean = true,
    label: String? = null,
    role: Role? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = combinedClickable(
    enabled = enabled,
    onClickLabel = label,
    role = role,
    onLongClick = onLongClick,
    onClick = onClick,
)
