/*
 * Wraps the activity's language-settings opening as a no-argument callback object.
 */
package com.pridavio.monaura

internal class OpenLanguageSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        activity.openLanguageSettings()
    }
}
