package com.pridavio.monaura.core.designsystem

import androidx.compose.ui.graphics.Color
import com.pridavio.monaura.core.domain.AppAccentPreset

/**
 * The when is exhaustive over AppAccentPreset, so a new preset will not compile until it is given
 * colors here.
 */
val AppAccentPreset.colors: AccentPresetColors
    get() = when (this) {
        // Only GOLD has a darkPressed that differs from its darkContainer. The other presets reuse
        // darkContainer.
        AppAccentPreset.GOLD -> AccentPresetColors(
            light = Color(0xFF8A6428), dark = Color(0xFFD0AE67),
            lightContainer = Color(0xFF74511F), darkContainer = Color(0xFFF5E2BB),
            lightInk = Color(0xFF4A3718), darkInk = Color(0xFF2D1E04),
            darkPressed = Color(0xFFF4DDAA)
        )
        AppAccentPreset.OCEAN -> AccentPresetColors(
            light = Color(0xFF245A80), dark = Color(0xFF8CC7F0),
            lightContainer = Color(0xFF194560), darkContainer = Color(0xFFD8ECFB),
            lightInk = Color(0xFF203D52), darkInk = Color(0xFF15364F),
            darkPressed = Color(0xFFD8ECFB)
        )
        AppAccentPreset.PINE -> AccentPresetColors(
            light = Color(0xFF286348), dark = Color(0xFF8ACBA7),
            lightContainer = Color(0xFF1A4A35), darkContainer = Color(0xFFDCF3E6),
            lightInk = Color(0xFF244333), darkInk = Color(0xFF153C29),
            darkPressed = Color(0xFFDCF3E6)
        )
        AppAccentPreset.DUSK -> AccentPresetColors(
            light = Color(0xFF654D87), dark = Color(0xFFC6AFE9),
            lightContainer = Color(0xFF4C3968), darkContainer = Color(0xFFEEE3FA),
            lightInk = Color(0xFF3D3052), darkInk = Color(0xFF342249),
            darkPressed = Color(0xFFEEE3FA)
        )
    }
