/*
 * Robolectric tests that drive the home-screen widgets end to end. Each widget is bound to an id
 * on the shadow AppWidgetManager and sent APPWIDGET_UPDATE. Its rendered RemoteViews are then read
 * back through content descriptions, which carry what the widget shows. Each test seeds the ledger
 * and changes data through repositories, keypad buttons or the configuration screen, then polls
 * until the widgets and the app's Compose screens show the expected figures. Polling is needed
 * because updates land asynchronously: waitFor pumps the main looper between checks, and the
 * Compose checks use waitUntil.
 */
package com.pridavio.monaura.widgets

import android.app.Activity
import android.app.KeyguardManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.R
import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.BudgetPeriod
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.feature.history.LedgerSeed
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    @get:Rule
    val run = AppRun()

    private val manager get() = AppWidgetManager.getInstance(run.app)

    /** Binds [id] to [provider] as a host does, then delivers APPWIDGET_UPDATE through the system. */
    private fun add(provider: Class<out MonauraWidgetProvider>, id: Int): Int {
        val component = ComponentName(run.app, provider)
        // Registering the bound id first lets getViewFor render whatever the provider later pushes
        // for it; the broadcast then runs the provider's update path as the system would.
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = component })
        run.app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** The widget as its host shows it: its RemoteViews applied to a view. */
    private fun view(id: Int): View? = shadowOf(manager).getViewFor(id)

    /**
     * Reads the content description of viewId inside the widget, or an empty string while the
     * widget has no view or no description, so checks on it simply fail and waiting continues.
     */
    private fun text(id: Int, viewId: Int = R.id.wg_root) = view(id)?.findViewById<View>(viewId)?.contentDescription?.toString().orEmpty()

    /**
     * Polls what for up to 15 seconds, idling the main looper each round so posted broadcasts and
     * widget updates run, then sleeping 50 ms so background work can progress; past the deadline
     * it fails with "timed out".
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Substring match over the unmerged tree, so text inside merged composables still counts.
     */
    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs the first match's click action directly rather than injecting a touch.
     */
    private fun click(text: String) =
        run.compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the configuration screen for [id], taps [choice] and returns the activity's result. */
    private fun configure(id: Int, choice: String): Int {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(run.app, WidgetConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // it.result waits for the activity to finish, so tapping choice must close the screen; use
        // then closes the scenario.
        return ActivityScenario.launchActivityForResult<WidgetConfigurationActivity>(intent).use {
            run.compose.waitUntil(10_000) { shown(choice) }
            click(choice)
            it.result.resultCode
        }
    }

    @Test
    fun widgetsShowEnteredDataAndRefreshOnSave() {
        val seed = LedgerSeed(run.app)
        runBlocking {
            run.app.budgetRepository.create(BudgetDraft("Monthly limit", BigDecimal("200"), "USD", BudgetPeriod.MONTHLY,
                BudgetStatus.ACTIVE, emptySet(), emptySet(), true, "UTC", false, 0.8, null, null, null))
        }
        val summary = add(SummaryWidgetProvider::class.java, 1)
        val budget = add(BudgetWidgetProvider::class.java, 2)
        val calendar = add(CalendarWidgetProvider::class.java, 3)
        assertEquals(Activity.RESULT_OK, configure(budget, "Monthly limit · USD"))
        val today = LocalDate.now()
        // Calendar cells are numbered so that a month starting on Monday puts the 1st in wg_day0:
        // index = weekday of the 1st (Monday 1 … Sunday 7) − 2 + day of month. For a month
        // starting on Wednesday with today the 10th: 3 − 2 + 10 = 11, giving wg_day11.
        val cell = run.app.resources.getIdentifier("wg_day${today.withDayOfMonth(1).dayOfWeek.value - 2 + today.dayOfMonth}", "id", run.app.packageName)
        // Today: expenses 12.50 + 40 and income 1000; the budget has 200 - 52.50 left.
        waitFor {
            text(summary).contains("Expense $52.50, Income $1,000.00") && text(budget).contains("Remaining $147.50") &&
                text(calendar, cell).contains("$today, Expense $52.50")
        }
        runBlocking {
            // A new 7.50 expense raises today's total to 60.00 and cuts the budget to 140.00; no
            // update broadcast is sent, so the check below passes only if saving refreshes the
            // widgets itself.
            run.app.transactionEntryRepository.create(NewLedgerTransaction(
                amount = Money.parse("7.50"), kind = TransactionKind.EXPENSE, currency = CurrencyCode.USD,
                sourceAccountId = seed.cash, categoryId = seed.food, aggregationTimeZoneIdentifier = "UTC",
                timestamp = Instant.now(), note = "Coffee",
            ))
        }
        waitFor {
            text(summary).contains("Expense $60.00") && text(budget).contains("Remaining $140.00") &&
                text(calendar, cell).contains("Expense $60.00")
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun keypadRecordsAnExpenseShownInHistory() {
        LedgerSeed(run.app)
        val keypad = add(KeypadWidgetProvider::class.java, 4)
        // The keypad's description reads "Keypad, amount, currency, status"; a fresh keypad shows
        // 0.
        waitFor { text(keypad).startsWith("Keypad, 0,") }
        // Each key is paired with the amount expected after pressing it; waiting after each press
        // keeps the presses in order, so 4, 2, dot, 5 builds 42.5.
        for ((key, amount) in listOf(R.id.wg_key_4 to "4", R.id.wg_key_2 to "42", R.id.wg_key_dot to "42.", R.id.wg_key_5 to "42.5")) {
            view(keypad)!!.findViewById<View>(key)!!.performClick()
            waitFor { text(keypad) == "Keypad, $amount, USD, " }
        }
        // Save starts WidgetSaveActivity rather than writing at once; Robolectric only records the
        // start, so the intent is taken and launched by hand.
        view(keypad)!!.findViewById<View>(R.id.wg_key_save1)!!.performClick()
        val save = shadowOf(run.app).nextStartedActivity
        assertEquals(WidgetSaveActivity::class.java.name, save.component!!.className)
        ActivityScenario.launch<WidgetSaveActivity>(save).use {
            waitFor { text(keypad).contains("Saved") }
        }
        // After saving, the amount resets to 0 and the status reads Saved.
        assertEquals("Keypad, 0, USD, Saved", text(keypad))
        run.start()
        run.compose.waitUntil(10_000) { shown("View all") }
        click("View all")
        // History counts and totals it: 12.50 + 40 from the seed and 42.50 from the keypad.
        run.compose.waitUntil(10_000) { shown("7 transactions") && shown("$95.00") && shown("−$42.50") }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun keypadSaveWaitsForTheAppUnlock() {
        LedgerSeed(run.app)
        // Turning on the app lock while the device reports being secure makes the save wait for an
        // unlock.
        run.app.personalizationRepository.setAppLockEnabled(true)
        shadowOf(run.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val keypad = add(KeypadWidgetProvider::class.java, 6)
        waitFor { text(keypad).startsWith("Keypad, 0,") }
        view(keypad)!!.findViewById<View>(R.id.wg_key_9)!!.performClick()
        waitFor { text(keypad) == "Keypad, 9, USD, " }
        view(keypad)!!.findViewById<View>(R.id.wg_key_save1)!!.performClick()
        val save = shadowOf(run.app).nextStartedActivity
        // The token keys the pending transaction in the widget database, which is checked before
        // and after unlocking.
        val token = save.getStringExtra("token")!!
        ActivityScenario.launch<WidgetSaveActivity>(save).close()
        // The save is left pending to the main activity, which opens locked.
        val main = shadowOf(run.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        run.start(main)
        run.compose.waitUntil(10_000) { shown("Monaura is locked") }
        val dao = run.app.widgetDatabase.ledgerDao()
        // Nothing is written while the app stays locked.
        assertNull(runBlocking { dao.transaction(token) })
        // requestAppUnlock starts an activity for a result; answering it with RESULT_OK stands for
        // a successful unlock.
        run.scenario.onActivity { activity ->
            activity.requestAppUnlock()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        run.compose.waitUntil(10_000) { !shown("Monaura is locked") }
        // compareTo ignores scale, so a stored 9.00 still matches 9.
        run.compose.waitUntil(10_000) { runBlocking { dao.transaction(token) }?.amountDecimal?.let { BigDecimal(it).compareTo(BigDecimal("9")) } == 0 }
        waitFor { text(keypad) == "Keypad, 0, USD, Saved" }
    }

    @Test
    fun configurationChangesTheSummaryPeriod() {
        LedgerSeed(run.app)
        val summary = add(SummaryWidgetProvider::class.java, 5)
        waitFor { text(summary).startsWith("Today,") }
        assertEquals(Activity.RESULT_OK, configure(summary, "Month"))
        // The chosen period is stored per widget id as "month", and the summary then renders under
        // that period with the seed's 52.50 expense.
        assertEquals("month", run.app.widgets.period(summary))
        waitFor { text(summary).startsWith("Month,") && text(summary).contains("Expense $52.50") }
    }

    @Test
    fun galleryOpensFromSettings() {
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Widgets", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The Widgets entry may sit below the fold, so it is scrolled into view before the click.
        run.compose.onNodeWithText("Widgets", useUnmergedTree = true).performScrollTo().performClick()
        // The click only records the gallery start; launching it by hand checks that its Preview
        // content renders.
        val started = shadowOf(run.app).nextStartedActivity
        assertEquals(WidgetGalleryActivity::class.java.name, started.component?.className)
        ActivityScenario.launch<WidgetGalleryActivity>(started).use {
            run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Preview").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
