/*
 * Fixed sizes and spacing for transaction batch selection, action, hint and feedback visuals, plus
 * a theme-derived selection fill.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TransactionBatchTokens {
    val gap = 12.dp
    val selectionBorder = 1.5.dp
    val selectionIndicator = 26.dp

    val inlineProgress = 16.dp
    val actionText = 15.sp
    val actionIcon = 17.sp
    val actionLabelGap = 8.dp
    val countText = 17.sp

    val hintText = 13.sp

    val feedbackInset = 14.dp
    val feedbackRadius = 16.dp
    val feedbackBorder = 0.8.dp
    val feedbackHeight = 44.dp
    val feedbackText = 15.sp

    /**
     * Reads the theme, so it is usable only in composition; backgrounds below 0.5 luminance count
     * as dark and get 18% primary alpha, others 12%, e.g. luminance 0.2 gives 0.18.
     */
    val selectionFill: Color
        @Composable get() = MaterialTheme.colorScheme.primary.copy(
            alpha = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) 0.18f else 0.12f
        )
}
