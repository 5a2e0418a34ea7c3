package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource

/**
 * Shared labels and the colour swatch for the entity colour picker. Each value is built once per
 * process.
 */
internal object ComposableSingletonsEntityColorPickerKt {
  /**
   * The RowScope receiver lets this label fill a content slot that lays out its children in a row.
   */
  internal val `lambda$_1772573759`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.entity_cancel))
  }

  internal val `lambda$943717254`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.entity_custom_color))
  }

  internal val `lambda$1907982423`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.entity_color_hex))
  }

  internal val `lambda$2095839039`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.entity_use_image))
  }

  /**
   * Colours follow the declaration order of EntityColor.entries. The sweep gradient needs at least
   * two entries.
   */
  internal val `lambda$_1740796965`: @Composable () -> Unit = {
    // Sweep gradient through every predefined entity color.
    val colors_1 = EntityColor.entries.map { colorValue(it.hex) }
    val brush_1 = Brush.sweepGradient(colors = colors_1)
    Box(modifier = Modifier.background(brush = brush_1))
  }
}
