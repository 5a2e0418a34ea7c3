package com.pridavio.monaura

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ReleaseFeedServer

@RunWith(RobolectricTestRunner::class)
class ChinaUpdateTest {
    @get:Rule
    val run = AppRun()

    private val apk = File.createTempFile("monaura-18", ".apk").apply { writeBytes(Random(18).nextBytes(100_000)) }
    private val feed = ReleaseFeedServer(apk, versionCode = 18, versionName = "1.0.3")

    @After
    fun close() {
        feed.close()
        apk.delete()
    }

    private fun waitForText(text: String) =
        run.compose.waitUntil(20_000) { run.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Checks from settings, where the newer release is offered, and starts its download. */
    private fun downloadFromSettings() {
        System.setProperty("monaura.update.url", feed.feedUrl)
        // The automatic check at start counts as done today, so only the check in settings runs.
        run.app.getSharedPreferences("china_app_updates", Context.MODE_PRIVATE).edit()
            .putLong("last_attempt", System.currentTimeMillis()).commit()
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        run.compose.waitUntil(20_000) { run.compose.onAllNodesWithTag("profile.pro").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Settings").performClick()
        run.compose.onNodeWithText("Check for updates", useUnmergedTree = true).performScrollTo().performClick()
        waitForText("Version 1.0.3 (18) is available")
        run.compose.onNodeWithText("Download").performClick()
    }

    @Test
    fun newerReleaseDownloadsResumesAndReachesPackageCheck() {
        feed.cutAfter = 40_000
        downloadFromSettings()
        waitForText("The download failed. Check your network connection.")
        run.compose.onNodeWithText("Retry").performClick()
        waitForText("The downloaded file isn't a valid update.")
        val apkPath = "/releases/android-china/monaura-18.apk"
        assertEquals(
            listOf("GET /releases/android-china/latest.json", "GET $apkPath", "GET $apkPath bytes=40000-"),
            feed.requests,
        )
    }

    @Test
    fun fileWithWrongSha256IsRefused() {
        feed.served = ByteArray(100_000)
        downloadFromSettings()
        waitForText("The downloaded file isn't a valid update.")
    }

    @Test
    fun laterSnoozesTheOfferForAWeek() {
        System.setProperty("monaura.update.url", feed.feedUrl)
        val prefs = run.app.getSharedPreferences("china_app_updates", Context.MODE_PRIVATE)
        run.start()
        waitForText("Version 1.0.3 (18) is available")
        run.compose.onNodeWithText("Later").performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Version 1.0.3 (18) is available").fetchSemanticsNodes().isEmpty() }
        // A day later the automatic check fetches the feed again, but the snoozed version stays quiet.
        val dayAgo = System.currentTimeMillis() - 86_400_001
        prefs.edit().putLong("last_attempt", dayAgo).commit()
        run.scenario.close()
        run.start()
        run.compose.waitUntil(20_000) { feed.requests.size == 2 }
        Thread.sleep(500)
        run.compose.waitForIdle()
        assertEquals(0, run.compose.onAllNodesWithText("Version 1.0.3 (18) is available").fetchSemanticsNodes().size)
        // Once the week is over, it is offered again.
        prefs.edit().putLong("last_attempt", dayAgo).putLong("snoozed_until", System.currentTimeMillis() - 1).commit()
        run.scenario.close()
        run.start()
        waitForText("Version 1.0.3 (18) is available")
    }
}
