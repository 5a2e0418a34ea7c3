/*
 * Tests the first-run flow with AppRun(onboarded = false): the four-step pager leads through a
 * feature page to home, and an older stored what's-new version makes the what's-new page show
 * once. restart() closes the activity and launches it again in the same app, so whatever was saved
 * survives, which is how "only once" is checked.
 */
package com.pridavio.monaura.feature.onboarding

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pridavio.monaura.AppRun
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val run = AppRun(onboarded = false)

    private fun waitFor(text: String) =
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun restart() {
        run.scenario.close()
        run.start()
    }

    @Test
    fun freshInstallShowsPagerThenHome() {
        run.start()
        waitFor("Step 1 of 4")
        run.compose.onNodeWithText("Next").performClick()
        waitFor("Step 2 of 4")
        run.compose.onNodeWithText("Back").performClick()
        waitFor("Step 1 of 4")
        // Three Next taps from step 1 pass steps 2 to 4 and reach the summary page.
        repeat(3) { run.compose.onNodeWithText("Next").performClick() }
        waitFor("What's in Monaura")
        run.compose.onNodeWithText("Get started").performClick()
        waitFor("Net worth")
        restart()
        waitFor("Net worth")
        // After the restart, home opens directly and the pager is gone.
        run.compose.onNodeWithText("Step 1 of 4").assertDoesNotExist()
    }

    @Test
    fun changedVersionShowsWhatsNewOnce() {
        // Sets the saved startup state before launch. commit writes synchronously, so the activity
        // reads these values.
        run.app.getSharedPreferences("monaura_startup_experience", Context.MODE_PRIVATE).edit()
            .putBoolean("has_completed_onboarding", true)
            .putString("last_whats_new_version", "0.0.9")
            .commit()
        run.start()
        waitFor("What's new")
        run.compose.onNodeWithText("Start exploring").performClick()
        waitFor("Net worth")
        restart()
        waitFor("Net worth")
        // The what's-new page has been marked as seen and does not show again.
        run.compose.onNodeWithText("Start exploring").assertDoesNotExist()
    }
}
