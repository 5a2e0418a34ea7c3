package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color

object SharedAccentPalette {
    val accentLight = Color(0xFF8A6428)
    val accentDark = Color(0xFFD0AE67)
    val accentForegroundDark = Color(0xFF241A0B)
    val accentContainerLight = Color(0xFFF5E2BB)
    val accentContainerDark = Color(0xFF4A3718)
    val accentContainerForegroundLight = Color(0xFF2D1E04)
    val accentContainerForegroundDark = Color(0xFFF4DDAA)

    /** Positive amounts reuse the accent colors. */
    val positiveAmountLight = accentLight
    /**
     * Aliases of the accent colors, so changing the accent changes positive amounts too.
     */
    val positiveAmountDark = accentDark

    /** Start color of the action gradient. */
    val actionGradientStart = Color(0xFF74511F)
}
