/*
 * Drives the main screen's Compose UI under Robolectric, covering the home overview, statistics
 * periods and trends, the calendar deep link, the earnings timer, daily receipts and the profile
 * page. Tests write transactions straight through the entry repository with record() before
 * run.start(), so the first load already holds them. They then poll the semantics tree with
 * waitUntil and match amounts as formatted dollar text or content descriptions. Battery saver,
 * pickers and shares are driven through Robolectric shadows.
 */
package com.pridavio.monaura.feature.main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.PowerManager
import android.view.WindowManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.io.File
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The w400dp-h1600dp qualifiers give a tall screen, so more of each long page is laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeJobsTest {
    @get:Rule
    val run = AppRun()

    /**
     * The same zone serves as both the timestamp's zone and the aggregation zone, so an entry
     * stays on the local date it was recorded for.
     */
    private val zone = ZoneId.systemDefault()

    /**
     * Uses the first account and first category offered for the kind. Noon local time keeps the
     * entry inside its date. Returns the new id through runBlocking.
     */
    private fun record(kind: TransactionKind, amount: String, note: String, date: LocalDate = LocalDate.now()) = runBlocking {
        val repo = run.app.transactionEntryRepository
        val options = repo.loadOptions(kind)
        val account = options.accounts.first()
        repo.create(NewLedgerTransaction(
            amount = Money.parse(amount), kind = kind, currency = account.currency, sourceAccountId = account.id,
            categoryId = options.categories.first().id, aggregationTimeZoneIdentifier = zone.id,
            timestamp = date.atTime(12, 0).atZone(zone).toInstant(), note = note,
        ))
    }

    /** Opens the Statistics tab and, once its period chips show (after home has loaded), the [period]. */
    private fun openStatistics(period: String) {
        run.compose.onNodeWithText("Statistics").performClick()
        waitFor(period)
        run.compose.onNodeWithText(period).performClick()
    }

    /**
     * Passes as soon as any node shows exactly this text. Fails after 5 seconds otherwise.
     */
    private fun waitFor(text: String) =
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeOverviewAndRecentHistoryShowEntries() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        record(TransactionKind.INCOME, "100", "Probe pay")
        // The activity starts only after the entries exist, so the home load includes them without
        // a refresh.
        run.start()
        waitFor("Probe lunch")
        waitFor("Probe pay")
        // Net worth and assets: 100 - 42.50 on the seeded cash account; no credit debt.
        run.compose.onAllNodesWithContentDescription("$57.50")[0].assertExists()
        run.compose.onAllNodesWithContentDescription("$0.00")[0].assertExists()
    }

    @Test
    fun statisticsMonthShowsExpenseByCategory() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        run.start()
        openStatistics("Month")
        run.compose.waitUntil(5_000) {
            // Both texts must sit on one merged node, which ties the $42.50 sum to its category
            // row rather than to any other 42.50 on screen.
            run.compose.onAllNodes(hasText("Food & Dining") and hasText("$42.50")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun statisticsWeekComparesWithThePreviousWeek() {
        val lastWeek = LocalDate.now().minusWeeks(1)
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        record(TransactionKind.EXPENSE, "10", "Probe snack", lastWeek)
        run.start()
        openStatistics("Week")
        waitFor("$42.50")
        waitFor("$10.00")
        // Moving back one week leaves only last week's $10.00. The loop waits until $42.50 is gone
        // from the screen.
        run.compose.onNodeWithContentDescription("Previous period").performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("$42.50").fetchSemanticsNodes().isEmpty() }
        waitFor("$10.00")
        run.compose.onNodeWithText("Year").performClick()
        // Year adds both entries only when last week falls in this year. In the first days of
        // January, last week belongs to the previous year, so Year shows $42.50 alone.
        waitFor(if (lastWeek.year == LocalDate.now().year) "$52.50" else "$42.50")
        // A custom range around last week holds only its entry.
        run.compose.onNodeWithText("Custom").performClick()
        // Switches the date picker to text entry so the dates can be typed.
        run.compose.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        // Dates are typed as eight digits (month, day, year) with no separators.
        val typed = DateTimeFormatter.ofPattern("MMddyyyy")
        // The range runs from two days before last week's entry to two days after it, which leaves
        // out today's entry seven days later.
        run.compose.onNode(hasSetTextAction() and hasText("Start date", substring = true)).performTextInput(lastWeek.minusDays(2).format(typed))
        run.compose.onNode(hasSetTextAction() and hasText("End date", substring = true)).performTextInput(lastWeek.plusDays(2).format(typed))
        run.compose.onNodeWithText("Apply").performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("$42.50").fetchSemanticsNodes().isEmpty() }
        waitFor("$10.00")
    }

    @Test
    fun statisticsTrendBucketsTheYearByMonthAndALongRangeByWeek() {
        val today = LocalDate.now()
        val start = today.minusDays(90)
        val day = today.minusDays(30)
        // A month of this year that the custom range below leaves out.
        val month = Month.of(if (today.monthValue > 6) 3 else 9)
        record(TransactionKind.EXPENSE, "30", "Probe rent", LocalDate.of(today.year, month, 10))
        record(TransactionKind.EXPENSE, "5.25", "Probe fee", LocalDate.of(today.year, month, 20))
        record(TransactionKind.EXPENSE, "7.75", "Probe lunch", day)
        record(TransactionKind.EXPENSE, "4", "Probe snack", today)
        run.start()
        openStatistics("Year")
        // "Dec" shows once the year chart has laid out its twelve month labels, which the next
        // line checks in the default locale.
        waitFor("Dec")
        Month.entries.forEach { run.compose.onNodeWithText(it.getDisplayName(TextStyle.SHORT, Locale.getDefault())).assertExists() }
        // A tap on a month's bar (its label lies under it) selects it and shows its sum.
        run.compose.onNodeWithText(month.getDisplayName(TextStyle.SHORT, Locale.getDefault())).performClick()
        waitFor("${month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${today.year}")
        // The chosen month holds 30 + 5.25 = 35.25.
        waitFor("$35.25")
        // Over 60 days a custom range is drawn by week; each label names its bucket's ISO week.
        run.compose.onNodeWithText("Custom").performClick()
        run.compose.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        val typed = DateTimeFormatter.ofPattern("MMddyyyy")
        run.compose.onNode(hasSetTextAction() and hasText("Start date", substring = true)).performTextInput(start.format(typed))
        run.compose.onNode(hasSetTextAction() and hasText("End date", substring = true)).performTextInput(today.format(typed))
        run.compose.onNodeWithText("Apply").performClick()
        // Buckets count whole weeks from start: 30 days before today is 60 days after start, and
        // 60 / 7 = 8, so its bucket begins 56 days after start. The label is the ISO week number
        // of that date.
        val week = "W" + start.plusWeeks(ChronoUnit.DAYS.between(start, day) / 7).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
        waitFor(week)
        // Scrolls the chart to the label before tapping, because 91 days make about 13 week
        // buckets.
        run.compose.onNodeWithText(week).performScrollTo().performClick()
        waitFor("$7.75")
    }

    @Test
    fun statisticsPeriodChooserMovesToTheChosenMonth() {
        run.start()
        openStatistics("Month")
        // The period title, which holds the " – " separator, opens the month chooser.
        run.compose.onNodeWithText(" – ", substring = true).performClick()
        waitFor("Select a month")
        run.compose.onNodeWithContentDescription("Previous year").performClick()
        run.compose.onNodeWithText("Mar").performClick()
        // Choosing March of last year sets the period to that month's first through last day,
        // shown in ISO form.
        waitFor("${LocalDate.now().year - 1}-03-01 – ${LocalDate.now().year - 1}-03-31")
    }

    @Test
    fun calendarLinkShowsAndDeletesTheDaysTransactions() {
        val day = LocalDate.now().minusDays(3)
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch", day)
        // LocalDate's toString gives the ISO date the link's date parameter carries.
        run.start(run.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("monaura://statistics-calendar?date=$day")))
        waitFor("Expense $42.50")
        waitFor("1 transactions")
        // Deletion asks for confirmation first. Only after OK does the day show as empty.
        run.compose.onNodeWithText("Delete").performClick()
        waitFor("OK")
        run.compose.onNodeWithText("OK").performClick()
        waitFor("No transactions on this day")
    }

    @Test
    fun headerActionsOpenEarningsAndReceipt() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        run.start()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Today's earnings").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Today's earnings").performClick()
        waitFor("Monthly income")
        // The first editable field takes the monthly income from which the timer works out the
        // day's earnings.
        run.compose.onAllNodes(hasSetTextAction())[0].performTextInput("3000")
        run.compose.onNodeWithText("Start").performClick()
        waitFor("Earned today")
        // Battery saver turns on while the timer shows: the effects are reduced (mode 1) and the screen stays on.
        shadowOf(run.app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        run.app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        waitFor("Battery saver is on. Effects are reduced.")
        // Reads FLAG_KEEP_SCREEN_ON from the window on the activity's thread. The flag is copied
        // out through a captured variable because onActivity returns nothing.
        val screenOn = { var on = false; run.scenario.onActivity { on = it.window.decorView.viewRootImpl.windowFlags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }; on }
        assertTrue(screenOn())
        run.compose.onNodeWithContentDescription("Cancel").performClick()
        run.compose.waitForIdle()
        // Cancelling the timer clears the keep-screen-on flag once the UI is idle.
        assertFalse(screenOn())
        run.compose.onNodeWithContentDescription("Daily receipt").performClick()
        waitFor("Preparing the receipt…")
    }

    @Test
    fun receiptOfADayWithoutCashIsPrinted() {
        run.start()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Daily receipt").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Daily receipt").performClick()
        waitFor("Preparing the receipt…")
        // Receipt preparation can take a while, so this waits up to 20 seconds for the preparing
        // text to go away.
        run.compose.waitUntil(20_000) { run.compose.onAllNodesWithText("Preparing the receipt…").fetchSemanticsNodes().isEmpty() }
        run.compose.onNodeWithContentDescription("0 transactions", substring = true).assertExists()
        waitFor("Share")
        run.compose.onNodeWithText("Share").performClick()
        var started: Intent? = null
        // nextStartedActivity hands back each started intent once, so it is polled until the share
        // intent appears.
        run.compose.waitUntil(10_000) { started = shadowOf(run.app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The one-argument getParcelableExtra is deprecated, hence the suppression.
        @Suppress("DEPRECATION") val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI's last segment names a file in cacheDir/shared_receipts, and that file
        // must be non-empty.
        assertTrue(File(File(run.app.cacheDir, "shared_receipts"), uri.lastPathSegment!!).length() > 0)
    }

    @Test
    fun profileCountsEntries() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        record(TransactionKind.INCOME, "100", "Probe pay")
        run.start()
        run.compose.onNodeWithText("Me").performClick()
        run.compose.waitUntil(5_000) {
            // "Records" and "2" must be on one node, matching the two recorded entries.
            run.compose.onAllNodes(hasText("Records") and hasText("2")).fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("DAYS RECORDED")
        // Each metric card opens its page: records the history, accounts and categories their management.
        for ((metric, page) in listOf("Records" to hasText("2 transactions"), "Active accounts" to hasContentDescription("Add account"),
            "Categories used" to hasContentDescription("Add category"))) {
            // Requiring hasClickAction picks the clickable metric card rather than a plain text
            // node with the same words.
            run.compose.onNode(hasText(metric) and hasClickAction()).performClick()
            run.compose.waitUntil(5_000) { run.compose.onAllNodes(page).fetchSemanticsNodes().isNotEmpty() }
            // Goes back through the dispatcher, then waits for the profile before trying the next
            // card.
            run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("DAYS RECORDED")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiptOfADayWithCashIsPrinted() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        run.start()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Daily receipt").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Daily receipt").performClick()
        waitFor("Preparing the receipt…")
        // The cash picture is captured from its first draw; Robolectric draws only when asked, as a display frame would.
        run.compose.waitUntil(20_000) {
            run.scenario.onActivity { val view = it.window.decorView; view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))) }
            run.compose.onAllNodesWithText("Preparing the receipt…").fetchSemanticsNodes().isEmpty()
        }
        run.compose.onNodeWithContentDescription("1 transactions", substring = true).assertExists()
        // The receipt's description must mention the single entry and its $42.50 expense.
        run.compose.onNodeWithContentDescription("expenses $42.50", substring = true).assertExists()
    }

    @Test
    fun pullToRefreshLoadsEntriesMadeElsewhere() {
        record(TransactionKind.INCOME, "100", "Probe pay")
        run.start()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("$100.00").fetchSemanticsNodes().isNotEmpty() }
        // Written after the screen has loaded, so the screen does not know of it yet.
        record(TransactionKind.EXPENSE, "40", "Probe lunch")
        run.compose.waitForIdle()
        // 100 - 40 = 60 must not show before a refresh, which shows the screen does not pick up
        // the new entry by itself.
        assertEquals(0, run.compose.onAllNodesWithContentDescription("$60.00").fetchSemanticsNodes().size)
        // A pull is ignored while a reload runs (the start's rate refresh may begin one), so it pulls until one takes.
        run.compose.waitUntil(5_000) {
            // Swipes the scrollable list that contains "Last 3 months" to start a pull-to-refresh.
            run.compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Last 3 months"))).performTouchInput { swipeDown() }
            run.compose.onAllNodesWithContentDescription("$60.00").fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("Probe lunch")
    }

    @Test
    fun accountFilterAndHiddenAmountsAreRemembered() {
        record(TransactionKind.INCOME, "100", "Probe pay")
        run.start()
        waitFor("Credit")
        // isSelectable picks the Credit filter chip over other nodes with the same text.
        run.compose.onNode(hasText("Credit") and isSelectable()).performClick()
        waitFor("No credit accounts")
        run.compose.onNodeWithContentDescription("Hide amount").performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("$100.00").fetchSemanticsNodes().isEmpty() }
        // Closing and starting the activity keeps the same app and its stored settings, so what
        // comes back must have been saved.
        run.scenario.close()
        run.start()
        waitFor("No credit accounts")
        // "Show amount" in place of "Hide amount" means the hidden state was restored.
        run.compose.onNodeWithContentDescription("Show amount").assertExists()
        run.compose.onNode(hasText("Assets") and isSelectable()).performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Cash, $100.00").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Cash, $100.00").performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Open account details").fetchSemanticsNodes().isNotEmpty() }
        // Account details lead to account management, which is recognised by its "Add account"
        // action.
        run.compose.onNodeWithContentDescription("Open account details").performClick()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Add account").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun profileNameAndAvatarAreSaved() {
        val photo = File(run.app.cacheDir, "face.png")
        // Writes a 64x64 PNG for the photo picker to return.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        run.start()
        run.compose.onNodeWithText("Me").performClick()
        // The profile card shows today's date in the locale's medium style. That clickable node
        // opens the editor.
        val since = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(LocalDate.now())
        run.compose.waitUntil(5_000) { run.compose.onAllNodes(hasText(since) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // While the editor is open, frames are stepped by hand: left to the clock, Robolectric never sees it idle.
        fun frames(shown: () -> Boolean) {
            // Steps 20 frames and runs the main looper's pending work, then sleeps briefly, until
            // shown() holds. check fails the test after 5 seconds. Because it is a do-while,
            // frames { true } still steps one round.
            val until = System.currentTimeMillis() + 5_000
            do {
                check(System.currentTimeMillis() < until)
                repeat(20) { run.compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper() }
                Thread.sleep(10)
            } while (!shown())
        }
        fun shows(text: String) = run.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // Manual clock stepping starts before the editor opens and stays on until autoAdvance is
        // set back to true below.
        run.compose.mainClock.autoAdvance = false
        run.compose.onNode(hasText(since) and hasClickAction()).performClick()
        frames { shows("Edit Me") }
        run.compose.onNodeWithText("Choose photo").performClick()
        frames { true }
        run.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers the photo picker's pending request with the PNG's file URI.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        frames { shows("Remove photo") }
        run.compose.onNode(hasSetTextAction()).performTextInput("Ada")
        run.compose.onNodeWithText("Save").performClick()
        frames { run.compose.onAllNodes(hasText("Ada") and hasText(since)).fetchSemanticsNodes().isNotEmpty() }
        run.compose.mainClock.autoAdvance = true
        // Exactly one image file must have been stored for the profile.
        val images = File(run.app.filesDir, "profile/images").listFiles().orEmpty()
        assertEquals(1, images.size)
        val stored = File(run.app.filesDir, "profile/identity.json").readText()
        // identity.json must hold the name and the stored image's file name. The JSON itself is
        // the failure message.
        assertTrue(stored, stored.contains("\"name\":\"Ada\"") && stored.contains(images[0].name))
    }
}
