package com.pridavio.monaura.feature.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Details may hold any number of Int values, including none.
 */
internal data class OverviewFeature(
    val icon: ImageVector,
    val title: Int,
    val details: List<Int>
)
