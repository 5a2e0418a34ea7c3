/*
 * Lists the settings screens; settingsBackDestination maps each one to its back target, and
 * settingsChildOwnsBack selects nine of them.
 */
package com.pridavio.monaura.feature.settings

enum class SettingsDestination {
    ROOT,
    ACCOUNTS,
    CATEGORIES,
    TAGS,
    BUDGETS,
    CUSTOM_CURRENCY,
    PERSONALIZATION,
    CURRENCY,
    FIELD_ORDER,
    STATISTICS_ORDER,
    BACKUP,
    CSV_IMPORT,
    CSV_EXPORT,
    REMINDERS,
    ABOUT,
    PRIVACY,
    TERMS,
}
