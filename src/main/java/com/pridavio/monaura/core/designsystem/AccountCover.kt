/*
 * Holds a cover image together with its pair of text colors.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

internal data class AccountCover(
    val image: ImageBitmap,
    val textColors: Pair<Color, Color>,
)
