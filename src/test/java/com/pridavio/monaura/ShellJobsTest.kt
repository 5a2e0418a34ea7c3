/*
 * Drives the whole app under Robolectric through its outer entry points: links given at launch or
 * delivered later, the backup shortcut activity, the reminder action, start-up recovery of a
 * backup switch, app lock, privacy shield and settings rows. Each test checks the screen by
 * waiting for visible text to appear or vanish rather than by reading view state. Later links go
 * through newIntent, so the running activity gets them as a new intent. Back goes through the
 * activity's back dispatcher, so the app's own back handling decides which layer closes.
 */
package com.pridavio.monaura

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.pridavio.monaura.core.database.backup.BackupPreferences
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellJobsTest {
    @get:Rule
    val run = AppRun()

    /**
     * Builds a VIEW intent for the link aimed at MainActivity by class name, so these calls skip
     * intent resolution; the first test checks resolution separately.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(run.app, MainActivity::class.java.name)

    /**
     * Hands the intent to the activity that is already running, through the instrumentation, so no
     * second activity is launched and the app must react to a new intent.
     */
    private fun newIntent(intent: Intent) = run.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
    }

    /**
     * Presses back through the OnBackPressedDispatcher, so callbacks registered by the app's
     * screens get the press before the activity itself would.
     */
    private fun back() = run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Waits up to five seconds until the text's presence equals shown, so with false it waits for
     * the text to disappear. The unmerged tree is searched so text inside merged nodes is found;
     * on timeout waitUntil throws and the test fails.
     */
    private fun shows(text: String, shown: Boolean = true) = run.compose.waitUntil(5_000) {
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun linksOpenTheirLayersAndBackClosesTheTopOne() {
        // An implicit VIEW intent limited only by package must resolve to MainActivity, which
        // checks the manifest's link filter that the explicit links below bypass.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("monaura://add-transaction")).setPackage(run.app.packageName)
        assertEquals(MainActivity::class.java.name, run.app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        run.start(link("monaura://add-transaction"))
        shows("New transaction")
        // Back closes only the top layer: the transaction sheet goes and home, with its net worth,
        // stays.
        back()
        shows("New transaction", false)
        shows("Net worth")

        newIntent(link("monaura://budget-management"))
        shows("Reorder")
        back()
        shows("Reorder", false)

        // The link's date parameter picks the calendar's month, so its heading names that month.
        newIntent(link("monaura://statistics-calendar?date=2026-03-05"))
        shows("March 2026")
        back()
        shows("March 2026", false)

        newIntent(link("monaura://statistics-calendar?date=2026-03-05"))
        shows("March 2026")
        // A home link closes the open calendar layer without any back press.
        newIntent(link("monaura://home"))
        shows("March 2026", false)
        shows("Net worth")

        // The reminder action carries no data, yet it also opens the new-transaction layer.
        newIntent(Intent("com.pridavio.monaura.REMINDER_OPEN").setClassName(run.app, MainActivity::class.java.name))
        shows("New transaction")
    }

    @Test
    fun backupShortcutHandsOverTheBackupLink() {
        // setup runs the shortcut activity through create, start and resume; it must start
        // MainActivity with the backup link and finish, and the shadow application records that
        // start as the next started activity.
        val shortcut = Robolectric.buildActivity(BackupShortcutActivity::class.java).setup().get()
        val started = shadowOf(run.app).nextStartedActivity
        assertTrue(shortcut.isFinishing)
        assertEquals("monaura://backup", started.dataString)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun backupLinkAndShortcutOpenSettingsOnBackup() {
        run.start(link("monaura://backup"))
        shows("Create backup")
        back()
        shows("Create backup", false)
        Robolectric.buildActivity(BackupShortcutActivity::class.java).setup()
        // The shortcut's recorded intent goes to the already running activity, so the backup
        // screen must open on a new intent as well as at launch.
        newIntent(shadowOf(run.app).nextStartedActivity)
        shows("Create backup")
    }

    @Test
    fun homeListEditsAndCopiesATransaction() {
        // Seeds one 42.50 expense with a recognisable note from the first account and first
        // expense category before the activity starts, so the home list shows it.
        runBlocking {
            val repo = run.app.transactionEntryRepository
            val options = repo.loadOptions(TransactionKind.EXPENSE)
            repo.create(NewLedgerTransaction(
                amount = Money.parse("42.50"), kind = TransactionKind.EXPENSE, currency = options.accounts.first().currency,
                sourceAccountId = options.accounts.first().id, categoryId = options.categories.first().id,
                aggregationTimeZoneIdentifier = "UTC", timestamp = Instant.now(), note = "Probe lunch",
            ))
        }
        run.start()
        shows("Probe lunch")
        // A long click on the row opens its action menu; Edit leads to the edit screen, and after
        // back the same menu offers Copy.
        run.compose.onNodeWithText("Probe lunch", useUnmergedTree = true).performTouchInput { longClick() }
        shows("Edit")
        run.compose.onNodeWithText("Edit").performClick()
        shows("Edit transaction")
        back()
        shows("Edit transaction", false)
        run.compose.onNodeWithText("Probe lunch", useUnmergedTree = true).performTouchInput { longClick() }
        shows("Copy")
        run.compose.onNodeWithText("Copy").performClick()
        shows("New transaction")
        // The copy screen shows the original note, so the new transaction is prefilled from the
        // old one.
        shows("Probe lunch")
    }

    @Test
    fun startRecoversAnUnfinishedBackupSwitchAndFetchesDueRates() {
        // Lays out what an interrupted backup switch leaves on disk: a staged file new-0 with a
        // profile identity, a journal whose single change maps profile/identity.json from no old
        // file to new-0, with the same preferences snapshot as old and new, and a committed
        // marker.
        val work = File(run.app.filesDir, "backup_switch").apply { mkdirs() }
        File(work, "new-0").writeText("""{"name":"Restored Probe","memberSince":"","avatar":""}""")
        val preferences = BackupPreferences.snapshot(run.app)
        val change = JSONObject().put("path", "profile/identity.json").put("old", JSONObject.NULL).put("next", "new-0")
        File(work, "journal.json").writeText(JSONObject().put("fingerprint", "").put("oldPreferences", preferences)
            .put("newPreferences", preferences).put("changes", JSONArray().put(change)).toString())
        File(work, "committed").createNewFile()
        // The start again, now with the stand-ins up: the switch is recovered and due rates are fetched.
        run.app.onCreate()
        // Recovery removes the whole work directory once the journal is handled.
        assertTrue(!work.exists())
        // The EUR rate turning non-null shows that start-up also fetched rates; waitUntil serves
        // here only as a polling loop.
        run.compose.waitUntil(5_000) { run.app.currencyRepository.load().rate("EUR") != null }
        run.start()
        run.compose.onNodeWithText("Me").performClick()
        // The staged name shows under Me, so the committed change was carried forward, not rolled
        // back.
        shows("Restored Probe")
    }

    @Test
    fun appLockLocksOnStopAndHoldsLinksUntilUnlocked() {
        run.app.personalizationRepository.setAppLockEnabled(true)
        shadowOf(run.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        run.start()
        // Moving to CREATED stops the activity; resuming it must show the lock screen.
        run.scenario.moveToState(Lifecycle.State.CREATED)
        run.scenario.moveToState(Lifecycle.State.RESUMED)
        shows("Monaura is locked")
        // A link that arrives while locked is held: its layer only appears after the successful
        // unlock at the end of this test.
        newIntent(link("monaura://add-transaction"))
        run.compose.onNodeWithText("Unlock").performClick()
        run.scenario.onActivity {
            val prompt = shadowOf(it).nextStartedActivityForResult
            // The expected action is read by reflection from KeyguardManager's static field; a
            // cancelled result must leave the app locked.
            assertEquals(KeyguardManager::class.java.getField("ACTION_CONFIRM_DEVICE_CREDENTIAL").get(null), prompt.intent.action)
            shadowOf(it).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        }
        shows("Monaura is locked")
        run.scenario.onActivity { activity ->
            activity.requestAppUnlock()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        shows("Monaura is locked", false)
        shows("New transaction")
    }

    @Test
    fun backFromAccountsAndCategoriesUnderSettingsReturnsToSettings() {
        run.start()
        run.openSettings()
        // Each pair is a settings row and the content description of the add button that proves
        // its screen opened; back must return to settings, shown by the Language row, not to home.
        for ((row, add) in listOf("Accounts" to "Add account", "Categories" to "Add category")) {
            run.compose.onNodeWithText(row).performScrollTo().performClick()
            run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription(add).fetchSemanticsNodes().isNotEmpty() }
            back()
            run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription(add).fetchSemanticsNodes().isEmpty() }
            shows("Language")
        }
        // A last back leaves settings itself.
        back()
        shows("Language", false)
    }

    @Test
    fun privacyShieldSecuresTheWindowWhenAway() {
        run.app.personalizationRepository.setPrivacyShieldEnabled(true)
        run.start()
        // Moving down to STARTED pauses the activity; by then the shield must have set FLAG_SECURE
        // on the window.
        run.scenario.moveToState(Lifecycle.State.STARTED)
        run.scenario.onActivity {
            // Infix and binds tighter than !=, so this tests the masked flag bit.
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        }
    }

    @Test
    fun languageRowOpensAppLocaleSettings() {
        run.start()
        run.openSettings()
        run.compose.onNodeWithText("Language").performScrollTo().performClick()
        val started = shadowOf(run.app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, started.action)
        // The intent carries the app's package URI, so the system opens the locale page for this
        // app only.
        assertEquals("package:${run.app.packageName}", started.dataString)
    }
}
