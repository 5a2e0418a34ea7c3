/*
 * Keeps accent colors in two forms: a fixed palette object and a per-preset mapping from
 * AppAccentPreset to AccentPresetColors. The palette object's colors repeat the values of the GOLD
 * preset. widgetAccentArgb resolves a stored preset string and picks its dark or light accent. It
 * then packs that accent into an ARGB Int for drawing code that does not use Compose Color.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.pridavio.monaura.core.domain.AppAccentPreset

object SharedAccentPalette {
    /**
     * These values equal GOLD's light, dark and container colors in the mapping below. Changing
     * one place without the other makes them differ.
     */
    val accentLight = Color(0xFF8A6428)
    val accentDark = Color(0xFFD0AE67)
    /**
     * AccentPresetColors has no field for a foreground on the dark accent, so this color exists
     * only here.
     */
    val accentForegroundDark = Color(0xFF241A0B)
    val accentContainerLight = Color(0xFFF5E2BB)
    val accentContainerDark = Color(0xFF4A3718)
    val accentContainerForegroundLight = Color(0xFF2D1E04)
    val accentContainerForegroundDark = Color(0xFFF4DDAA)

    /** Positive amounts reuse the accent colors. */
    val positiveAmountLight = accentLight
    /**
     * These are the same Color values as the accents, so changing an accent also changes positive
     * amounts.
     */
    val positiveAmountDark = accentDark

    /** Start color of the action gradient. */
    val actionGradientStart = Color(0xFF74511F)
}

/**
 * The when has no else branch, so it compiles only while these four branches cover every
 * AppAccentPreset value. A new preset needs its own branch here.
 */
val AppAccentPreset.colors: AccentPresetColors
    get() = when (this) {
        // Only GOLD has a containerForegroundDark that differs from its containerLight. The other
        // presets reuse containerLight.
        AppAccentPreset.GOLD -> AccentPresetColors(
            light = Color(0xFF8A6428), dark = Color(0xFFD0AE67),
            actionStart = Color(0xFF74511F), containerLight = Color(0xFFF5E2BB),
            containerDark = Color(0xFF4A3718), containerForegroundLight = Color(0xFF2D1E04),
            containerForegroundDark = Color(0xFFF4DDAA)
        )
        AppAccentPreset.OCEAN -> AccentPresetColors(
            light = Color(0xFF245A80), dark = Color(0xFF8CC7F0),
            actionStart = Color(0xFF194560), containerLight = Color(0xFFD8ECFB),
            containerDark = Color(0xFF203D52), containerForegroundLight = Color(0xFF15364F),
            containerForegroundDark = Color(0xFFD8ECFB)
        )
        AppAccentPreset.PINE -> AccentPresetColors(
            light = Color(0xFF286348), dark = Color(0xFF8ACBA7),
            actionStart = Color(0xFF1A4A35), containerLight = Color(0xFFDCF3E6),
            containerDark = Color(0xFF244333), containerForegroundLight = Color(0xFF153C29),
            containerForegroundDark = Color(0xFFDCF3E6)
        )
        AppAccentPreset.DUSK -> AccentPresetColors(
            light = Color(0xFF654D87), dark = Color(0xFFC6AFE9),
            actionStart = Color(0xFF4C3968), containerLight = Color(0xFFEEE3FA),
            containerDark = Color(0xFF3D3052), containerForegroundLight = Color(0xFF342249),
            containerForegroundDark = Color(0xFFEEE3FA)
        )
    }

/** ARGB of the stored accent preset for widgets drawn outside Compose; unknown values use GOLD. */
fun widgetAccentArgb(accent: String, dark: Boolean): Int =
    AppAccentPreset.fromStorage(accent).colors.let { if (dark) it.dark else it.light }.toArgb()
