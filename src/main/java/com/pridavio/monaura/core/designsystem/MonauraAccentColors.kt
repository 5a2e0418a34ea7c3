/*
 * Mixes fixed accent shades from SharedAccentPalette with values read from LocalAccentPreset,
 * which can only be read during composition.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.pridavio.monaura.core.domain.AppAccentPreset

/**
 * Exposes monaura accent colors within shared visual tokens and component styling.
 */
object MonauraAccentColors {
    val light: Color = SharedAccentPalette.accentLight
    val dark: Color = SharedAccentPalette.accentDark

    val onDarkSurface: Color
        @Composable
        @ReadOnlyComposable
        get() = LocalAccentPreset.current.colors.dark

    /**
     * True only when the current preset is GOLD; any other preset gives false.
     */
    val isDefault: Boolean
        @Composable
        @ReadOnlyComposable
        get() = LocalAccentPreset.current == AppAccentPreset.GOLD
}
