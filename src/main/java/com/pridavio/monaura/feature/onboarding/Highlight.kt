package com.pridavio.monaura.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icon with a title and subtitle string resource.
 */
internal data class Highlight(
    val icon: ImageVector,
    val title: Int,
    val subtitle: Int
)
