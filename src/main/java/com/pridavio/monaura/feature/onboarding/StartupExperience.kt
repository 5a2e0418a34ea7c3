/*
 * Picks onboarding until it is completed, then What's New until the last seen version matches the
 * current one, otherwise main.
 */
package com.pridavio.monaura.feature.onboarding

const val CURRENT_WHATS_NEW_VERSION = "0.1.0"

fun resolveStartupDestination(
    hasCompletedOnboarding: Boolean,
    lastWhatsNewVersion: String?,
    currentWhatsNewVersion: String = CURRENT_WHATS_NEW_VERSION
): StartupDestination = when {
    !hasCompletedOnboarding -> StartupDestination.ONBOARDING
    // A null last version also yields WHATS_NEW.
    lastWhatsNewVersion != currentWhatsNewVersion -> StartupDestination.WHATS_NEW
    else -> StartupDestination.MAIN
}
