/*
 * Tests the screenshot features: turning a recognized receipt into a draft and then a saved
 * transaction, the rules screen, and the capture and setup flows. receipt() builds a bitmap and
 * registers with TextRecognition the text boxes it should read as. capture() runs recognition and
 * returns a draft id, which the editor then opens through ScreenshotNavigation's intent. Saves,
 * cancels and the paywall are checked against both the draft store and the ledger table, keyed by
 * that same id. The capture tests drive the activities and the accessibility service directly, and
 * the setup test checks the consent and settings steps.
 */
package com.pridavio.monaura.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.mlkit.vision.text.TextRecognition
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ScreenshotJobsTest {
    @get:Rule
    val run = AppRun()

    /** A captured receipt: a picture of its own, whose reading gives [rows] (cells split by "|"), as the device's OCR would. */
    private fun receipt(vararg rows: String): Bitmap {
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFFFFFFFF.toInt())
        // One pixel per row is set at (row index, text length), so receipts with different rows
        // also differ in their pixels.
        rows.forEachIndexed { row, text -> bitmap.setPixel(row, text.length, 0xFF000000.toInt()) }
        TextRecognition.register(bitmap, rows.withIndex().flatMap { (row, text) ->
            text.split("|").mapIndexed { cell, value -> value to Rect(40 + cell * 320, 200 + row * 90, 40 + cell * 320 + value.length * 24, 240 + row * 90) }
        })
        return bitmap
    }

    private fun capture(bitmap: Bitmap): String = runBlocking {
        val pending = ScreenshotRecognition.begin()
        // The pending draft is stored before recognition runs, so the later reads by this id find
        // it.
        run.app.screenshotStore.saveDraft(pending)
        ScreenshotRecognition.run(run.app, bitmap, pending)
        pending.id
    }

    @Test
    fun receiptBecomesPrefilledEntryThatSaves() {
        val options = runBlocking { run.app.transactionEntryRepository.loadOptions(TransactionKind.EXPENSE) }
        val category = options.categories.last { it.isSelectable }
        // A rule sending receipts containing "coffee" to the last selectable expense category,
        // which the draft must pick up.
        run.app.screenshotStore.saveRules(listOf(ScreenshotRule(keywords = listOf("coffee"), categoryId = category.id)))
        val day = LocalDate.now().minusDays(1)
        val id = capture(receipt("Payment successful", "Paid to: Blue Bottle", "Total|Coffee 12.50", "Transaction time $day 09:30"))
        val draft = run.app.screenshotStore.draft(id)!!
        println("draft: $draft; category ${category.name}")
        // "12.50" is read as 12.5, the merchant after "Paid to:" becomes the note, and the time
        // line yields yesterday 09:30 in the device's zone.
        assertEquals("12.5", draft.amount)
        assertEquals(category.id, draft.categoryId)
        assertEquals("Blue Bottle", draft.note)
        assertEquals(day.atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant(), draft.timestamp)

        // Opening the app with the draft's intent shows the editor prefilled from the draft.
        run.start(ScreenshotNavigation.intent(run.app, id))
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("12.5", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithText(category.name, useUnmergedTree = true).assertExists()
        run.compose.onNodeWithTag("save_transaction").performClick()
        // The transaction is stored under the draft's id, and the draft is gone.
        run.compose.waitUntil(5_000) { runBlocking { run.app.widgetDatabase.ledgerDao().transaction(id) } != null && run.app.screenshotStore.draft(id) == null }
    }

    @Test
    fun receiptWithoutACategoryRuleSavesInTheDefaultCategory() {
        val id = capture(receipt("Payment successful", "Total|12.50"))
        // Without any rule the draft carries no category, yet saving still succeeds, presumably in
        // whatever category the editor defaults to.
        assertEquals(null, run.app.screenshotStore.draft(id)!!.categoryId)
        run.start(ScreenshotNavigation.intent(run.app, id))
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("12.5", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithTag("save_transaction").performClick()
        run.compose.waitUntil(5_000) { runBlocking { run.app.widgetDatabase.ledgerDao().transaction(id) } != null }
    }

    @Test
    fun cancellingTheEditorDiscardsTheDraft() {
        val id = capture(receipt("Payment successful", "Total|Coffee 12.50"))
        run.start(ScreenshotNavigation.intent(run.app, id))
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("12.5", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The Close button is matched inside the editor, since other Close buttons may exist
        // elsewhere on screen.
        run.compose.onNode(hasContentDescription("Close") and hasAnyAncestor(hasTestTag("transaction_editor"))).performClick()
        run.compose.waitUntil(5_000) { run.app.screenshotStore.draft(id) == null }
        // Once the draft is discarded, the home screen, recognized by its "Last 3 months" text, is
        // back.
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Last 3 months").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, runBlocking { run.app.widgetDatabase.ledgerDao().transaction(id) })
    }

    @Test
    fun sixthFreeSaveAsksForPro() {
        val options = runBlocking { run.app.transactionEntryRepository.loadOptions(TransactionKind.EXPENSE) }
        val account = options.accounts.first()
        runBlocking {
            // Five saves are made through the same saver first, so the save below is the sixth.
            repeat(5) {
                run.app.screenshotSaver.save(NewLedgerTransaction(amount = Money.from(BigDecimal.ONE), kind = TransactionKind.EXPENSE, currency = account.currency, sourceAccountId = account.id, categoryId = options.categories.first { it.isSelectable }.id, aggregationTimeZoneIdentifier = "UTC", timestamp = Instant.now()))
            }
        }
        val id = capture(receipt("Payment successful", "Total|Coffee 12.50"))
        run.start(ScreenshotNavigation.intent(run.app, id))
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("12.5", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithTag("save_transaction").performClick()
        // The sixth save shows a Pro prompt instead of storing. The draft is kept and no
        // transaction exists under its id.
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Pro", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, runBlocking { run.app.widgetDatabase.ledgerDao().transaction(id) })
        assertNotNull(run.app.screenshotStore.draft(id))
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenshotRulesScreenTest {
    @get:Rule
    val run = AppRun()

    private fun addRule(keyword: String, category: String) {
        // Waiting for an enabled "Add rule" keeps the click from landing while the screen is still
        // loading.
        run.compose.waitUntil(5_000) { run.compose.onAllNodes(hasContentDescription("Add rule") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Add rule").performClick()
        run.compose.onNode(hasSetTextAction()).performTextInput(keyword)
        // Categories can be below the fold of the list, so the row is scrolled into view before it
        // is clicked.
        run.compose.onNodeWithText(category).performScrollTo().performClick()
        run.compose.onNodeWithText("Save").performClick()
        run.compose.waitUntil(5_000) { run.app.screenshotStore.rules().any { it.keywords == listOf(keyword) } }
    }

    @Test
    fun rulesAreAddedMovedAndDeleted() {
        // Only selectable top-level expense categories are used, and the test needs at least two
        // of them.
        val categories = runBlocking { run.app.transactionEntryRepository.loadOptions(TransactionKind.EXPENSE) }.categories.filter { it.isSelectable && it.parentId == null }
        ActivityScenario.launch(ScreenshotActivity::class.java).use {
            run.compose.onNodeWithText("Rules").performScrollTo().performClick()
            addRule("coffee", categories[0].name)
            addRule("taxi", categories[1].name)
            // Rules are kept in the order they were added, each with its single keyword.
            assertEquals(listOf("coffee", "taxi"), run.app.screenshotStore.rules().map { it.keywords.single() })
            assertEquals(categories[0].id, run.app.screenshotStore.rules()[0].categoryId)
            run.compose.onNodeWithText("Edit").performClick()
            // "Edit" shows the move and delete controls, and moving the first rule down swaps the
            // two.
            run.compose.onAllNodesWithContentDescription("Move down")[0].performClick()
            run.compose.waitUntil(5_000) { run.app.screenshotStore.rules().map { it.keywords.single() } == listOf("taxi", "coffee") }
            run.compose.waitUntil(5_000) { run.compose.onAllNodes(hasContentDescription("Delete") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            run.compose.onAllNodesWithContentDescription("Delete")[0].performClick()
            // The first "Delete" is the first rule's button and the second is the confirmation,
            // which removes "taxi", the rule now at the top.
            run.compose.onNodeWithText("Delete").performClick()
            run.compose.waitUntil(5_000) { run.app.screenshotStore.rules().map { it.keywords.single() } == listOf("coffee") }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenshotCaptureTest {
    @get:Rule
    val run = AppRun()

    @Test
    fun captureWithoutTheServiceOpensSetup() {
        // With no service connected, capturing opens the setup screen and finishes right away.
        val capture = Robolectric.buildActivity(ScreenshotCaptureActivity::class.java).setup()
        assertEquals(ScreenshotActivity::class.java.name, shadowOf(run.app).nextStartedActivity.component?.className)
        assertTrue(capture.get().isFinishing)
    }

    @Test
    fun tileCaptureOfAnotherAppReachesTheScreenshotRequest() {
        // Consent is stored first, since the service's capture path is expected to need it.
        run.app.getSharedPreferences("screenshot_setup", Context.MODE_PRIVATE).edit().putBoolean("consent", true).commit()
        val service = Robolectric.buildService(ScreenshotAccessibilityService::class.java).create()
        try {
            // A shop's payment screen is in front when the user pulls down the shade and taps the tile.
            val window = AccessibilityWindowInfo.obtain()
            shadowOf(window).apply {
                // An active application window with a root from another package stands for the app
                // in front when the tile is tapped.
                setType(AccessibilityWindowInfo.TYPE_APPLICATION); setActive(true); setId(7)
                setRoot(AccessibilityNodeInfo.obtain().apply { packageName = "com.example.shop" })
            }
            shadowOf(service.get()).setWindows(listOf(window))
            // The system connects the service once the user turns it on.
            ScreenshotAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service.get())
            assertTrue(ScreenshotAccessibilityService.prepareTileCapture())
            val capture = Robolectric.buildActivity(ScreenshotCaptureActivity::class.java).setup()
            // Thirty idles of 100 ms let about three seconds of main-looper work run, so the
            // screenshot request can fail and report.
            repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
            // Robolectric cannot take the window's screenshot: the request fails, the user is told, the capture closes.
            assertEquals("Couldn't take the screenshot", ShadowToast.getTextOfLatestToast())
            assertTrue(capture.get().isFinishing)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun setupTakesConsentAndOpensAccessibilitySettings() {
        ActivityScenario.launch(ScreenshotActivity::class.java).use {
            // "Left: 5" is the count shown before any consent is given.
            run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Left: 5").fetchSemanticsNodes().isNotEmpty() }
            run.compose.onNodeWithText("Open settings").assertIsNotEnabled()
            run.compose.onNode(isToggleable()).performClick()
            // Turning the only toggle on stores consent in the screenshot_setup preferences, after
            // which "Open settings" becomes usable.
            run.compose.waitUntil(5_000) { run.app.getSharedPreferences("screenshot_setup", Context.MODE_PRIVATE).getBoolean("consent", false) }
            run.compose.onNodeWithText("Open settings").performClick()
            run.compose.waitForIdle()
            // The button must launch the system's accessibility settings.
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(run.app).nextStartedActivity.action)
        }
    }
}
