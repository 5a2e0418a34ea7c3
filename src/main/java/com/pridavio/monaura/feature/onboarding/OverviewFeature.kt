package com.pridavio.monaura.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private; details may hold any number of Int values, including none.
 */
private data class OverviewFeature(
    val icon: ImageVector,
    val title: Int,
    val details: List<Int>
)
