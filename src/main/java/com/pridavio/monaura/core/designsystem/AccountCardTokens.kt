/*
 * Shared sizing and color constants for account cards. The cover readability code also uses
 * AspectRatio to crop its sample area and CoverBacking to back sampled pixels.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

object AccountCardTokens {
    const val AspectRatio: Float = 1.5873016f
    const val BaseWidth: Float = 300f
    const val TitleOpacity = 0.88f
    const val FooterOpacity = 0.84f
    internal val DefaultSurface = Color(0xFF34384A)
    internal val CoverBacking = Color(0xFF0E0D17)
    internal val IconSize = Dp(20f)
    internal val SymbolSize = Dp(13f)
}
