/*
 * Holds shared composable slot lambdas for an entity color picker: four text labels resolved from
 * string resources when composed, and a custom-color swatch. Each lambda is built once with the
 * object and reused by callers.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsEntityColorPickerKt {
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.entity_cancel))
  }

  internal val customColorTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.entity_custom_color))
  }

  internal val hexFieldLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.entity_color_hex))
  }

  internal val useImageLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.entity_use_image))
  }

  /**
   * Gradient stops follow EntityColor.entries order through colorValue; the Box sets no size, so
   * the caller's constraints decide how large the swatch is.
   */
  internal val customColorSwatch: @Composable () -> Unit = {
    // Sweep gradient through every predefined entity color.
    val colors = EntityColor.entries.map { colorValue(it.hex) }
    Box(modifier = Modifier.background(brush = Brush.sweepGradient(colors = colors)))
  }
}
