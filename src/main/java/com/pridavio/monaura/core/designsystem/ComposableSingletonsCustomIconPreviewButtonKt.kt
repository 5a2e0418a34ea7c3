/*
 * Holds one shared box-scoped composable that draws nothing, for filling a badge slot without
 * content.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCustomIconPreviewButtonKt {
  // Empty box content.
  internal val emptyBadge: @Composable BoxScope.() -> Unit = {
  }
}
