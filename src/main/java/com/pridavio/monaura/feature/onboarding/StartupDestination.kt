/*
 * Lists the three destinations that resolveStartupDestination chooses between.
 */
package com.pridavio.monaura.feature.onboarding

enum class StartupDestination {
    MAIN,
    ONBOARDING,
    WHATS_NEW
}
