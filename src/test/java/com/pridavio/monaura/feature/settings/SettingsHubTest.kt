/*
 * Drives the settings hub and its personalization pages in Robolectric through the AppRun rule,
 * waiting for text before each tap. One test opens every hub row and every personalization
 * subpage, then checks that back returns to the parent each time. Another checks that app lock
 * needs a secure device and a confirmed credential prompt. Theme and accent are checked on real
 * pixels, by drawing the window into a bitmap. Field order and the statistics layout are checked
 * on the screens that use them.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.designsystem.colors
import com.pridavio.monaura.core.domain.AppAccentPreset
import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    @get:Rule
    val run = AppRun()

    /**
     * Exact match on the unmerged tree, unlike a substring search.
     */
    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachDestinationOpensAndBackReturns() {
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Money images") }
        val rows = listOf(
            "Accounts", "Categories", "Tags", "Budgets", "Money images", "Personalization", "Reminders",
            "Backup and restore", "Import CSV", "Export CSV", "About", "Privacy policy", "Terms of use",
        )
        for (row in rows) {
            // "About" also heads its section: the row is the last.
            run.compose.onAllNodesWithText(row, useUnmergedTree = true).onLast().performScrollTo().performClick()
            // Leaving the hub is seen by "Import CSV" vanishing; the Import CSV page may show its
            // own title, so "Money images" is tested for it instead.
            run.compose.waitUntil(5_000) { !shown(if (row == "Import CSV") "Money images" else "Import CSV") }
            run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Both the first and the last rows must show again before the next row is opened.
            run.compose.waitUntil(5_000) { shown("Money images") && shown("Terms of use") }
        }
        // Pages under personalization return to it.
        run.compose.onAllNodesWithText("Personalization", useUnmergedTree = true)[0].performScrollTo().performClick()
        for (row in listOf("Currencies", "Entry fields", "Statistics layout")) {
            run.compose.waitUntil(5_000) { shown(row) }
            run.compose.onNodeWithText(row, useUnmergedTree = true).performScrollTo().performClick()
            // "Dark" is a theme choice on the personalization page, so its absence means the
            // subpage has replaced it.
            run.compose.waitUntil(5_000) { !shown("Dark") }
            run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            run.compose.waitUntil(5_000) { shown("Dark") }
        }
        // The first back returns to the hub, the second leaves settings for the "My Monaura"
        // screen.
        run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.compose.waitUntil(5_000) { shown("Money images") }
        run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.compose.waitUntil(5_000) { shown("My Monaura") && !shown("Money images") }
    }

    @Test
    fun appLockNeedsAScreenLockAndIsConfirmed() {
        fun back() = run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The app lock switch is the second toggleable node on the personalization page.
        fun appLock() = run.compose.onAllNodes(isToggleable())[1]
        fun personalization() {
            run.compose.onAllNodesWithText("Personalization", useUnmergedTree = true)[0].performScrollTo().performClick()
            run.compose.waitUntil(5_000) { shown("App lock") }
        }
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Personalization") }
        personalization()
        // On a device with no screen lock, the hint shows and the switch is disabled.
        assertTrue(shown("Set up a screen lock on this device to use app lock."))
        appLock().assertIsNotEnabled()
        back()
        // After the device is marked secure, the page is reopened so it reads the new state.
        shadowOf(run.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        personalization()
        // A cancelled confirmation leaves the lock off; a confirmed one turns it on.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            appLock().performClick()
            run.scenario.onActivity {
                // The tap starts a confirmation activity for a result; its description is checked
                // before the test replies with the result.
                val prompt = shadowOf(it).nextStartedActivityForResult
                assertEquals("Confirm to turn on app lock", prompt.intent.getCharSequenceExtra("android.app.extra.DESCRIPTION"))
                shadowOf(it).receiveResult(prompt.intent, result, null)
            }
            run.compose.waitForIdle()
            // Only RESULT_OK stores the lock; OK is the loop's last value, so the switch ends on.
            assertEquals(result == Activity.RESULT_OK, run.app.personalizationRepository.load().appLockEnabled)
        }
        appLock().assertIsOn()
    }

    /** The screen as drawn now (Robolectric draws only when asked). */
    private fun screen(): Bitmap {
        // lateinit because the bitmap is assigned inside the onActivity lambda.
        lateinit var bitmap: Bitmap
        run.compose.waitForIdle()
        run.scenario.onActivity {
            val view = it.window.decorView
            // Draws the decor view into an ARGB bitmap of its own size.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).apply { view.draw(Canvas(this)) }
        }
        return bitmap
    }

    /** Mean luminance of the screen, 0 (black) to 1 (white). */
    private fun screenLuminance(): Double = screen().let { image ->
        IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
            .map { Color.luminance(it).toDouble() }.average()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chosenThemeAndAccentShowInTheApp() {
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Personalization") }
        run.compose.onAllNodesWithText("Personalization", useUnmergedTree = true)[0].performScrollTo().performClick()
        run.compose.waitUntil(5_000) { shown("Dark") }
        assertTrue(screenLuminance() > 0.5)
        run.compose.onNodeWithText("Dark").performClick()
        assertTrue(screenLuminance() < 0.2)
        // The selected accent chip is filled with the accent's container colour.
        val ocean = AppAccentPreset.OCEAN.colors.containerDark.toArgb()
        fun oceanShown(): Boolean {
            val chip = run.compose.onNodeWithText("Ocean").fetchSemanticsNode().boundsInWindow
            // Scans one row of pixels through the chip's vertical centre; any exact match counts,
            // so anti-aliased edges do not matter.
            return screen().let { image -> (chip.left.toInt() until chip.right.toInt()).any { image.getPixel(it, chip.center.y.toInt()) == ocean } }
        }
        assertFalse(oceanShown())
        run.compose.onNodeWithText("Ocean").performClick()
        assertTrue(oceanShown())
        // The device is in light mode.
        run.compose.onNodeWithText("System").performClick()
        assertTrue(screenLuminance() > 0.5)
        assertEquals(AppAccentPreset.OCEAN, run.app.personalizationRepository.load().accentPreset)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun fieldOrderAndStatisticsLayoutShowInTheApp() {
        fun back() = run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        fun open(row: String) = run.compose.onAllNodesWithText(row, useUnmergedTree = true)[0].performScrollTo().performClick()
        run.start()
        // Statistics is visited first, so "Trend" is known to show before the layout change.
        run.compose.onNodeWithText("Statistics", useUnmergedTree = true).performClick()
        run.compose.waitUntil(5_000) { shown("Trend") }
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Personalization") }
        open("Personalization")
        run.compose.waitUntil(5_000) { shown("Entry fields") }
        open("Entry fields")
        // Currency, second, moves above the account.
        run.compose.waitUntil(5_000) { shown("Currency") }
        // [1] is Currency's button, the second field, which swaps it above the account.
        run.compose.onAllNodesWithContentDescription("Move up")[1].performClick()
        back()
        open("Statistics layout")
        // The trend chart's switch is the second.
        run.compose.waitUntil(5_000) { shown("Trend chart") }
        // Turns off the second switch, the trend chart.
        run.compose.onAllNodes(isToggleable())[1].performClick()
        back()
        run.compose.waitUntil(5_000) { shown("Dark") }
        back()
        run.compose.waitUntil(5_000) { shown("Money images") }
        back()
        // The third back leaves settings.
        run.compose.waitUntil(5_000) { !shown("Money images") }
        run.compose.onNodeWithText("Statistics", useUnmergedTree = true).performClick()
        // "Week" shows that the Statistics screen has loaded before "Trend" is checked as gone.
        run.compose.waitUntil(5_000) { shown("Week") }
        assertFalse(shown("Trend"))
        run.compose.onNodeWithText("Home", useUnmergedTree = true).performClick()
        run.compose.onNodeWithContentDescription("Add transaction").performClick()
        run.compose.waitUntil(5_000) { shown("New transaction") }
        // boundsInRoot.left gives each field's horizontal position on the new-entry screen.
        fun left(text: String) = run.compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left
        // The currency value must sit left of the account value "Cash", matching the new order.
        assertTrue(left("$ USD") < left("Cash"))
    }
}

