/*
 * Holds ARGB colors for a transaction snapshot, with light defaults. The semantic colors are not
 * stored but derived each time from whether the background is dark, so they follow whatever
 * background is passed in.
 */
package com.pridavio.monaura.feature.history

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import com.pridavio.monaura.core.designsystem.MonauraAccentColors
import com.pridavio.monaura.core.designsystem.MonauraSemanticColors

data class TransactionSnapshotPalette(
    val background: Int = 0xFFF0F0F6.toInt(),
    val card: Int = 0xFFFAFAFC.toInt(),
    val foreground: Int = 0xFF0E0F17.toInt(),
    val secondary: Int = 0xFF575760.toInt(),
    val accent: Int = MonauraAccentColors.light.toArgb(),
    val outline: Int = 0x223A3A43,
    val raised: Int = card,
) {
    /**
     * Dark means background luminance below 0.5, so the near-white default background counts as
     * light.
     */
    val isDark: Boolean get() = Color(background).luminance() < 0.5f

    val positiveAmount: Int
        get() = MonauraSemanticColors.positiveAmount(isDark).toArgb()

    val negative: Int get() = MonauraSemanticColors.negative(isDark).toArgb()

    val success: Int get() = MonauraSemanticColors.success(isDark).toArgb()

    val warning: Int get() = MonauraSemanticColors.warning(isDark).toArgb()
}
