/*
 * The two modes that settingsLayoutForWidth chooses between, split at 700 dp.
 */
package com.pridavio.monaura.feature.settings

enum class SettingsLayout {
    COMPACT,
    TWO_PANE,
}
