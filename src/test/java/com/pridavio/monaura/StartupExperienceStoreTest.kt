/*
 * Checks which first screen the startup store picks from its shared preferences: onboarding on a
 * first start, then main once onboarding is completed. When the recorded what's-new version
 * differs, it shows what's new once and goes back to main after it is marked read. A fresh store
 * is built for every call, so each result must come from the stored preferences, not from one
 * instance's memory.
 */
package com.pridavio.monaura

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pridavio.monaura.feature.onboarding.StartupDestination
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StartupExperienceStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartShowsOnboardingThenMain() {
        assertEquals(StartupDestination.ONBOARDING, StartupExperienceStore(context).destination())
        StartupExperienceStore(context).completeOnboarding()
        assertEquals(StartupDestination.MAIN, StartupExperienceStore(context).destination())
    }

    @Test
    fun changedVersionShowsWhatsNewOnce() {
        // Seeds the store's preference file as a user who finished onboarding but last read what's
        // new for another version, and commits synchronously before the store reads it.
        context.getSharedPreferences("monaura_startup_experience", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true)
            .putString("last_whats_new_version", "0.0.9")
            .commit()
        assertEquals(StartupDestination.WHATS_NEW, StartupExperienceStore(context).destination())
        StartupExperienceStore(context).markWhatsNewRead()
        assertEquals(StartupDestination.MAIN, StartupExperienceStore(context).destination())
    }
}
