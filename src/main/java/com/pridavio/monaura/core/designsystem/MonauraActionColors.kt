package com.pridavio.monaura.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Exposes monaura action colors within shared visual tokens and component styling.
 */
object MonauraActionColors {
    val start: Color
        @Composable
        @ReadOnlyComposable
        get() = LocalAccentPreset.current.colors.actionStart

    /**
     * The end color reuses the preset's light color rather than having its own field.
     */
    val end: Color
        @Composable
        @ReadOnlyComposable
        get() = LocalAccentPreset.current.colors.light

    /**
     * Fixed white for every preset; readable outside composition.
     */
    val foreground: Color = Color.White
}
