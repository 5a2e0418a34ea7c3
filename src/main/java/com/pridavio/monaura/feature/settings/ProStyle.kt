/*
 * Fixed dp sizes for paywall insets, gaps, plan height and borders, module-internal.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.ui.unit.dp

/**
 * Shared paywall dimensions.
 */
internal object ProStyle {
  val inset = 20.dp
  val sectionGap = 16.dp
  val planGap = 10.dp
  val planHeight = 111.dp
  val border = 0.8.dp
}
