/*
 * Holds a key, a label, a BigDecimal amount and a color, plus optional display text and icon
 * references.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color
import java.math.BigDecimal

data class AllocationDonutSlice(
    val key: String,
    val label: String,
    val value: BigDecimal,
    val color: Color,
    val formattedValue: String? = null,
    val icon: String? = null,
    val customIconPath: String? = null,
)
