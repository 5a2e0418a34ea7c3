/*
 * Holds one shared row-scoped composable that emits nothing, for an empty actions slot.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMonauraCompactTopAppBarKt {
  // Empty row content.
  internal val emptyActions: @Composable RowScope.() -> Unit = {
  }
}
