/*
 * Builds the app's Material 3 theme from fixed light and dark color schemes, a sans-serif type
 * scale and a composition local that carries the chosen accent preset. MonauraTheme resolves the
 * theme mode to dark or light and picks the matching base scheme. For any preset other than GOLD,
 * it overwrites the primary, secondary and tint slots with that preset's colors. It then provides,
 * from outermost to innermost, the preset, the scheme with the typography, and onBackground as the
 * default content color.
 */
package com.pridavio.monaura.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.pridavio.monaura.core.domain.AppAccentPreset
import com.pridavio.monaura.core.domain.AppThemeMode

/**
 * Each mode has canvas, surface and surface-variant tones, which are also passed to
 * financeSecondaryText, so changing one of them changes the derived onSurfaceVariant too.
 */
private val LightCanvas = Color(0xFFF0F0F6)
private val LightSurface = Color(0xFFFAFAFC)
private val LightSurfaceVariant = Color(0xFFE7E7ED)
private val DarkCanvas = Color(0xFF06070A)
private val DarkSurface = Color(0xFF12131B)
private val DarkSurfaceVariant = Color(0xFF1A1B24)

/**
 * Primary and secondary share one accent and one container here, so the preset override in
 * MonauraTheme replaces both pairs to keep them matched. Slots not listed, such as surfaceTint,
 * keep the darkColorScheme defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = MonauraAccentColors.dark,
    onPrimary = SharedAccentPalette.accentForegroundDark,
    primaryContainer = SharedAccentPalette.accentContainerDark,
    onPrimaryContainer = SharedAccentPalette.accentContainerForegroundDark,
    secondary = MonauraAccentColors.dark,
    onSecondary = SharedAccentPalette.accentForegroundDark,
    secondaryContainer = SharedAccentPalette.accentContainerDark,
    onSecondaryContainer = SharedAccentPalette.accentContainerForegroundDark,
    background = DarkCanvas,
    onBackground = Color(0xFFFFFFFF),
    surface = DarkSurface,
    onSurface = Color(0xFFFFFFFF),
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = financeSecondaryText(
        Color.White.copy(alpha = 0.50f),
        listOf(DarkCanvas, DarkSurface, DarkSurfaceVariant),
    ),
    outline = Color(0xFF34353D),
    outlineVariant = Color(0xFF262730),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)

/**
 * Unlike the dark scheme, onPrimary and onSecondary are plain white rather than palette values,
 * and secondary text starts from 56% black instead of 50% white.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = MonauraAccentColors.light,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = SharedAccentPalette.accentContainerLight,
    onPrimaryContainer = SharedAccentPalette.accentContainerForegroundLight,
    secondary = MonauraAccentColors.light,
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = SharedAccentPalette.accentContainerLight,
    onSecondaryContainer = SharedAccentPalette.accentContainerForegroundLight,
    background = LightCanvas,
    onBackground = Color(0xFF0E0F17),
    surface = LightSurface,
    onSurface = Color(0xFF0E0F17),
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = financeSecondaryText(
        Color.Black.copy(alpha = 0.56f),
        listOf(LightCanvas, LightSurface, LightSurfaceVariant),
    ),
    outline = Color(0xFFC7C7CF),
    outlineVariant = Color(0xFFD6D6DE),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
)

/**
 * Only seven styles are set, and every other Typography slot keeps the Material default.
 */
private val MonauraTypography = Typography(
    headlineMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 25.sp,
        lineHeight = 32.sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 30.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 21.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    ),
)

/** Supplies the active accent preset to descendants of [MonauraTheme]. */
internal val LocalAccentPreset: ProvidableCompositionLocal<AppAccentPreset> =
    staticCompositionLocalOf { AppAccentPreset.GOLD }

/**
 * Chooses the dark or light swatch from MonauraSemanticColors.isDark, not from any themeMode
 * argument, so it follows whatever that value reports in the current composition.
 */
@Composable
fun AppAccentPreset.swatch(): Color {
    val colors = this.colors
    return if (MonauraSemanticColors.isDark) colors.dark else colors.light
}

@Composable
fun MonauraTheme(
    themeMode: AppThemeMode = AppThemeMode.defaultMode,
    accentPreset: AppAccentPreset = AppAccentPreset.GOLD,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the device setting during composition, so the theme switches when the system
    // setting changes.
    val dark = when (themeMode) {
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // The scheme is keyed on both inputs and rebuilt only when one of them changes. For example,
    // going from LIGHT to DARK with the same preset recomputes it, but other recompositions reuse
    // the cached scheme.
    val scheme = remember(dark, accentPreset) {
        val base = if (dark) DarkColors else LightColors
        // GOLD returns the base unchanged, so its surfaceTint stays the library default, while
        // every other preset also sets surfaceTint to its primary.
        if (accentPreset == AppAccentPreset.GOLD) base else {
            val accent = accentPreset.colors
            val primary = if (dark) accent.dark else accent.light
            val container = if (dark) accent.containerDark else accent.containerLight
            val onContainer = if (dark) accent.containerForegroundDark else accent.containerForegroundLight
            // onPrimary and onSecondary are not replaced, so they keep the base values whatever
            // the preset.
            base.copy(
                primary = primary,
                primaryContainer = container,
                onPrimaryContainer = onContainer,
                secondary = primary,
                secondaryContainer = container,
                onSecondaryContainer = onContainer,
                surfaceTint = primary,
            )
        }
    }
    // Because the local is static, changing the preset recomposes the whole content under this
    // provider, not only the readers.
    CompositionLocalProvider(LocalAccentPreset provides accentPreset) {
        MaterialTheme(colorScheme = scheme, typography = MonauraTypography) {
            // Sets onBackground as the default text and icon color for content that is not inside
            // a Material surface which provides its own.
            CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content)
        }
    }
}
