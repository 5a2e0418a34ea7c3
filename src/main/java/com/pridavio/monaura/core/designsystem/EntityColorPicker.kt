/*
 * Lets the user pick an entity color as an uppercase "#RRGGBB" string, either from a scrolling row
 * of preset swatches or from a dialog that takes a hex value or RGB sliders. EntityColorPicker
 * stores only whether the dialog is open. The caller owns the selection: it receives new values
 * through onSelected and passes them back as selected. The dialog keeps its own editable hex text,
 * checks it with normalizedEntityColor, and hands back the normalized value only when the user
 * confirms.
 */
package com.pridavio.monaura.core.designsystem

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Trims whitespace and one leading "#", then accepts exactly six hex digits. For example, "
 * #a1b2c3 " becomes "#A1B2C3", while "abc" or "1234567" give null.
 */
fun normalizedEntityColor(value: String): String? {
    val hex = value.trim().removePrefix("#")
    return if (hex.matches(Regex("[0-9a-fA-F]{6}"))) "#${hex.uppercase()}" else null
}

/**
 * parseColor throws IllegalArgumentException on text it cannot parse, so callers pass only preset
 * hex values or normalized results.
 */
internal fun colorValue(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

@Composable
fun EntityColorPicker(selected: String, onSelected: (String) -> Unit) {
    // Saveable, so an open dialog stays open across configuration changes.
    var customColorOpen by rememberSaveable { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Resolved here because stringResource is composable and cannot be called inside the
        // semantics block.
        val customColor = stringResource(R.string.entity_custom_color)
        // The leading swatch only opens the custom dialog. It has no selected state, so a custom
        // selection shows no marked swatch.
        ContentSurface(
            onClick = { customColorOpen = true },
            modifier = Modifier
                .size(44.dp)
                .semantics { contentDescription = customColor },
            shape = CircleShape,
            content = ComposableSingletonsEntityColorPickerKt.customColorSwatch,
        )
        // Matching ignores case, so a stored lowercase preset hex still marks its swatch. A color
        // that matches no preset leaves every swatch unmarked.
        EntityColor.entries.forEach { color ->
            val isSelected = selected.equals(color.hex, ignoreCase = true)
            val label = stringResource(colorLabel(color))
            ContentSurface(
                onClick = { onSelected(color.hex) },
                modifier = Modifier
                    .size(44.dp)
                    .semantics {
                        // Together with selected and the RadioButton role, this lets accessibility
                        // services announce the presets as a single-choice group.
                        contentDescription = label
                        this.selected = isSelected
                        role = Role.RadioButton
                    },
                shape = CircleShape,
                color = colorValue(color.hex),
                border = isSelected.takeIf { it }?.let { BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface) },
                content = {
                    if (isSelected) {
                        // The check mark is black on light swatches (luminance above 0.5) and
                        // white on dark ones. Its own semantics are cleared so only the swatch
                        // label is read.
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                "✓",
                                modifier = Modifier.clearAndSetSemantics { },
                                color = if (colorValue(color.hex).luminance() > .5f) Color.Black else Color.White,
                            )
                        }
                    }
                },
            )
        }
    }
    // Confirming sends the value up and closes the dialog. Dismissing closes it without changing
    // the selection.
    if (customColorOpen) EntityCustomColorDialog(selected, { customColorOpen = false }) {
        onSelected(it)
        customColorOpen = false
    }
}

/**
 * The when expression must cover every EntityColor entry, so adding a color requires a label
 * branch here or the code will not compile.
 */
@StringRes
private fun colorLabel(color: EntityColor): Int = when (color) {
    EntityColor.BLUE -> R.string.entity_color_blue
    EntityColor.GREEN -> R.string.entity_color_green
    EntityColor.ORANGE -> R.string.entity_color_orange
    EntityColor.RED -> R.string.entity_color_red
    EntityColor.PURPLE -> R.string.entity_color_purple
    EntityColor.PINK -> R.string.entity_color_pink
    EntityColor.YELLOW -> R.string.entity_color_yellow
    EntityColor.INDIGO -> R.string.entity_color_indigo
    EntityColor.TEAL -> R.string.entity_color_teal
    EntityColor.MINT -> R.string.entity_color_mint
    EntityColor.CYAN -> R.string.entity_color_cyan
    EntityColor.BROWN -> R.string.entity_color_brown
}

@Composable
private fun EntityCustomColorDialog(selected: String, onDismiss: () -> Unit, onUse: (String) -> Unit) {
    // Starts from the selection without its "#". The text is not keyed to selected, so a changed
    // selection does not reset text that is already open.
    var hex by rememberSaveable { mutableStateOf(selected.removePrefix("#")) }
    val normalized = normalizedEntityColor(hex)
    // While the typed value is invalid, preview the current selection (or blue).
    val preview = normalized ?: normalizedEntityColor(selected) ?: EntityColor.BLUE.hex
    // This one color drives the preview box, the slider positions and the hex rebuilt from the
    // sliders.
    val previewColor = colorValue(preview)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { normalized?.let(onUse) }, enabled = normalized != null) { Text(stringResource(R.string.entity_use_image)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.entity_cancel)) } },
        title = { Text(stringResource(R.string.entity_custom_color)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp), Alignment.Start) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(previewColor, RoundedCornerShape(12.dp)),
                )
                // Strips "#" and keeps at most six characters, so a pasted "#1a2b3c" fits. The
                // field shows an error until the text is six hex digits.
                OutlinedTextField(
                    hex,
                    { hex = it.removePrefix("#").take(6) },
                    label = { Text(stringResource(R.string.entity_color_hex)) },
                    isError = normalized == null,
                    singleLine = true,
                )
                // While the text is invalid, the sliders show the fallback preview color. Moving
                // any slider then replaces the text with a valid hex.
                listOf(
                    R.string.entity_color_red to previewColor.red,
                    R.string.entity_color_green to previewColor.green,
                    R.string.entity_color_blue to previewColor.blue,
                ).forEachIndexed { index, (labelRes, component) ->
                    Text("${stringResource(labelRes)} ${(component * 255).toInt()}")
                    // Resolved outside the semantics lambda for the same composable-call reason as
                    // above.
                    val label = stringResource(labelRes)
                    Slider(
                        component,
                        { value ->
                            val components = mutableListOf(previewColor.red, previewColor.green, previewColor.blue)
                            // Only the dragged channel changes; the other two come from the
                            // current preview.
                            components[index] = value
                            // For example, red 1.0, green 0.5 and blue 0.0 become 255, 127 and 0,
                            // giving "FF7F00". Locale.ROOT keeps the digits ASCII.
                            hex = components.joinToString("") { c -> "%02X".format(Locale.ROOT, (c * 255).toInt().coerceIn(0, 255)) }
                        },
                        modifier = Modifier.semantics { contentDescription = label },
                    )
                }
            }
        },
    )
}
