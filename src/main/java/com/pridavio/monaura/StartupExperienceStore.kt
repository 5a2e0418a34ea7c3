/*
 * Stores startup flags in private SharedPreferences and passes them to resolveStartupDestination
 * to choose where the app opens. Both mark methods write synchronously with commit, so a read
 * straight afterwards sees the new values.
 */
package com.pridavio.monaura

import android.content.Context
import android.content.SharedPreferences
import com.pridavio.monaura.feature.onboarding.StartupDestination
import com.pridavio.monaura.feature.onboarding.resolveStartupDestination

class StartupExperienceStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * When nothing has been stored yet, this passes false and null.
     */
    fun destination(): StartupDestination =
        resolveStartupDestination(
            preferences.getBoolean(HAS_COMPLETED_ONBOARDING, false),
            preferences.getString(LAST_WHATS_NEW_VERSION, null),
        )

    fun completeOnboarding() {
        preferences.edit()
            .putBoolean(HAS_COMPLETED_ONBOARDING, true)
            .putString(LAST_WHATS_NEW_VERSION, "0.1.0")
            .commit()
    }

    fun markWhatsNewRead() {
        preferences.edit()
            .putString(LAST_WHATS_NEW_VERSION, "0.1.0")
            .commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "monaura_startup_experience"
        const val HAS_COMPLETED_ONBOARDING = "has_completed_onboarding"
        const val LAST_WHATS_NEW_VERSION = "last_whats_new_version"
    }
}
