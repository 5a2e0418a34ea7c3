/*
 * Holds a title together with the no-argument callback paired with it.
 */
package com.pridavio.monaura.feature.settings

data class SettingsUpdateAction(
    val title: String,
    val onCheck: () -> Unit,
)
