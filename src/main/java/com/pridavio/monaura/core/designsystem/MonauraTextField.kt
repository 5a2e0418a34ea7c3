/*
 * Two single-line text inputs built on BasicTextField share a 16dp rounded shape, a faint
 * onSurface border and a primary-colored cursor. The caller owns the text: it passes value in and
 * receives every edit through onValueChange. Each composable draws its own decoration box, which
 * shows the placeholder only while value is empty. The search variant adds a leading icon and a
 * clear button, and the clear button sends an empty string back through the same callback.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Labeled single-line field whose label is never drawn, only exposed to accessibility as the
 * content description. Its height starts at 52dp and can grow, and the line height follows
 * fontSize at 1.3 times, so the default 15.sp gives 19.5.sp.
 */
@Composable
fun MonauraTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fontSize: TextUnit = 15.sp,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The same shape goes to both background and border so the outline follows the filled rounded
    // corners.
    val shape = RoundedCornerShape(16.dp)
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(MonauraSurfaceColors.elevated, shape)
            .border(0.8.dp, onSurface.copy(alpha = 0.08f), shape)
            .padding(horizontal = 14.dp, vertical = 14.dp)
            .semantics { contentDescription = label },
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = onSurface,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            lineHeight = fontSize * 1.3f,
        ),
        keyboardOptions = keyboardOptions,
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder sits under the inner text field in the Box, so it disappears
                // with the first typed character and comes back when the text is cleared.
                if (value.isEmpty()) {
                    // Uses the same fontSize and line height as the text style so the placeholder
                    // and typed text sit on the same line.
                    Text(
                        text = placeholder,
                        color = onSurfaceVariant,
                        fontSize = fontSize,
                        lineHeight = fontSize * 1.3f,
                    )
                }
                // BasicTextField requires the decoration box to call this once, or the editable
                // text does not appear.
                innerTextField()
            }
        },
    )
}

/** One-line search input with a leading search icon and a clear button while it holds text. */
@Composable
fun MonauraSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    clearDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 48.dp,
    containerColor: Color = MonauraSurfaceColors.elevated,
) {
    // The height here is fixed rather than a minimum. The decoration pads only the start side, so
    // the clear button reaches the end edge.
    val shape = RoundedCornerShape(16.dp)
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(containerColor, shape)
            .border(0.8.dp, onSurface.copy(alpha = 0.08f), shape),
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = onSurface, fontSize = 15.sp),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.padding(start = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description keeps screen readers from announcing this
                // decorative icon.
                Icon(Icons.Rounded.Search, null, Modifier.size(20.dp), onSurfaceVariant)
                // Weight 1f gives the text whatever width is left after the icon and the optional
                // clear button.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // maxLines = 1 keeps a long placeholder from wrapping inside the fixed height.
                    if (value.isEmpty()) Text(placeholder, color = onSurfaceVariant, fontSize = 15.sp, maxLines = 1)
                    innerTextField()
                }
                // The button shows only while there is text. Once the caller applies the empty
                // string, the button goes away and the placeholder shows again.
                if (value.isNotEmpty()) {
                    // A disabled field also disables its clear button.
                    IconButton(onClick = { onValueChange("") }, enabled = enabled) {
                        // clearDescription is the button's only accessible label.
                        Icon(Icons.Rounded.Close, clearDescription, Modifier.size(20.dp), onSurfaceVariant)
                    }
                }
            }
        },
    )
}
