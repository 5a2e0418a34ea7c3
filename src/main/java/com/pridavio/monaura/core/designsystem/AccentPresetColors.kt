package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The colors of one accent preset for light and dark mode.
 */
data class AccentPresetColors(
    /** Solid accent for light mode. */
    val light: Color,
    /** Solid accent for dark mode. */
    val dark: Color,
    /** Start color of the action-button gradient. */
    val actionStart: Color,
    /** Container color for light mode. */
    val containerLight: Color,
    /** Container color for dark mode. */
    val containerDark: Color,
    /** Text color on the container in light mode. */
    val containerForegroundLight: Color,
    /** Text color on the container in dark mode. */
    val containerForegroundDark: Color,
)
