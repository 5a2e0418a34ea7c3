/*
 * Pure functions that size the settings layout from window width and work out back navigation from
 * the current destination, using the private constants at the end of the file. None of them holds
 * state, so their results depend only on their arguments.
 */
package com.pridavio.monaura.feature.settings

/**
 * 700 dp and wider gives TWO_PANE; 699 dp stays COMPACT.
 */
fun settingsLayoutForWidth(widthDp: Int): SettingsLayout =
    if (widthDp >= TwoPaneWidthDp) SettingsLayout.TWO_PANE else SettingsLayout.COMPACT

/**
 * Clamped at zero, so insets wider than the window give 0, not a negative width.
 */
fun settingsContentWidth(windowWidthDp: Int, horizontalInsetsDp: Int): Int =
    (windowWidthDp - horizontalInsetsDp).coerceAtLeast(0)

/**
 * Takes 38% of width, then clamps: 1000 dp gives 380, and 800 dp gives 304, raised to 330.
 */
fun settingsLandingWidth(widthDp: Int): Int =
    (widthDp * LandingWeight).toInt().coerceIn(MinLandingWidthDp, MaxLandingWidthDp)

/**
 * CURRENCY, FIELD_ORDER and STATISTICS_ORDER go back to PERSONALIZATION; ROOT yields null; every
 * other destination goes back to ROOT.
 */
fun settingsBackDestination(current: SettingsDestination): SettingsDestination? =
    when (current) {
        SettingsDestination.ROOT -> null
        SettingsDestination.CURRENCY,
        SettingsDestination.FIELD_ORDER,
        SettingsDestination.STATISTICS_ORDER,
        -> SettingsDestination.PERSONALIZATION
        else -> SettingsDestination.ROOT
    }

/**
 * Destinations whose own back handlers decide whether to leave the child.
 */
fun settingsChildOwnsBack(destination: SettingsDestination): Boolean =
    destination in setOf(
        SettingsDestination.ACCOUNTS,
        SettingsDestination.CATEGORIES,
        SettingsDestination.TAGS,
        SettingsDestination.BUDGETS,
        SettingsDestination.CUSTOM_CURRENCY,
        SettingsDestination.REMINDERS,
        SettingsDestination.BACKUP,
        SettingsDestination.CSV_IMPORT,
        SettingsDestination.CSV_EXPORT,
    )

private const val TwoPaneWidthDp = 700
private const val LandingWeight = 0.38f

private const val MinLandingWidthDp = 330
private const val MaxLandingWidthDp = 410
