package com.pridavio.monaura.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can construct one.
 */
private data class Highlight(
    val icon: ImageVector,
    val title: Int,
    val subtitle: Int
)
