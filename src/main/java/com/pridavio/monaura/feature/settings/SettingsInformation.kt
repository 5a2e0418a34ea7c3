/*
 * Three entries, matching the last three SettingsDestination names in order.
 */
package com.pridavio.monaura.feature.settings

enum class SettingsInformation {
    ABOUT,
    PRIVACY,
    TERMS,
}
