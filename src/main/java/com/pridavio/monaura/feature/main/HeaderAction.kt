/*
 * Holds a header button's icon, description, primary flag and click handler, defaulting to no-op.
 */
package com.pridavio.monaura.feature.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HeaderAction(
    val icon: ImageVector,
    val description: String,
    val isPrimary: Boolean = false,
    val onClick: () -> Unit = {},
)
