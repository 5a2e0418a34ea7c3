/*
 * Drives the backup feature end to end under Robolectric. Two tests seed a ledger, snapshot it,
 * export it through the settings screens, change the ledger, restore the file, and expect the
 * snapshot to come back equal. The UI helpers wait for text, answer the system document picker
 * with a file URI, and step through the export and restore dialogs in a fixed order. The third
 * test calls the backup repository and TableBackupState directly. It checks that altered files are
 * refused, which page each failure leads to, and when a new backup may be created.
 */
package com.pridavio.monaura.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.BudgetPeriod
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.domain.TableBackupRepository
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.feature.history.LedgerSeed
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class TableBackupTest {
    @get:Rule
    val run = AppRun()

    /**
     * Searches the unmerged tree for substring matches, so text inside a merged button or row
     * still counts, and a label like "transactions: 3" is found within longer text.
     */
    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        // Polls for up to a minute because screens and dialogs appear after background work rather
        // than at once.
        run.compose.waitUntil(60_000) { shown(text) }
        // Several nodes can carry the same label, such as the settings row and the dialog button
        // both reading "Create backup". Taking the last match picks the most recently composed
        // one, which the flows below treat as the dialog's button.
        val node = run.compose.onAllNodesWithText(text, useUnmergedTree = true).onLast()
        // The confirmation dialog does not scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Answers the document picker the screen opened with a file: URI of [file]. Writes to it go
     * through a registered stream: closing a file descriptor needs java.io opened to Robolectric.
     */
    private fun answerPicker(file: File) {
        // The picker answer is this file: URI, and the stream supplier makes the content resolver
        // write the backup into the same file.
        val uri = Uri.fromFile(file)
        shadowOf(run.app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        // Filled from inside the activity callback. Polling is needed because the screen launches
        // the picker only after its own work, not during the click that triggered it.
        var started: ShadowActivity.IntentForResult? = null
        run.compose.waitUntil(60_000) {
            // Robolectric hands out each started-for-result intent once, so the first non-null
            // value is the picker launch to answer.
            run.scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult }
            started != null
        }
        // Replies RESULT_OK to exactly the intent that was launched, with the URI as data, the way
        // a real picker would.
        run.scenario.onActivity { shadowOf(it).receiveResult(started!!.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * Equality of the whole Triple is the test's proof of a faithful restore. Account names are
     * sorted, so only the account set must match, while tag and budget names must also keep their
     * loaded order. The middle pair's count is what the tests pass as the expected transaction
     * figure in the preview.
     */
    private fun snapshot() = runBlocking {
        Triple(
            run.app.accountRepository.loadManagement().accounts.map { it.name }.sorted(),
            run.app.tagRepository.loadManagement().tags.map { it.name },
            run.app.csvRepository.count() to run.app.budgetRepository.loadManagement().budgets.map { it.name },
        )
    }

    /** Exports from settings → backup, with [password] when given, into [file]. */
    private fun export(file: File, password: String?) {
        // The first "Create backup" opens the dialog, and the second click, after the password
        // choice, confirms it.
        click("Create backup")
        run.compose.waitUntil(5_000) { shown("Password protection") }
        if (password == null) {
            // onNode requires exactly one match, so this depends on the protection switch being
            // the only toggleable node on the dialog; with no password the switch is turned off.
            run.compose.onNode(isToggleable()).performClick()
        } else {
            // Both fields get the same text, so the confirmation matches.
            run.compose.onNodeWithText("New password").performTextInput(password)
            run.compose.onNodeWithText("Confirm password").performTextInput(password)
        }
        click("Create backup")
        answerPicker(file)
        run.compose.waitUntil(60_000) { shown("Backup saved") }
        // A non-empty file shows bytes really went through the registered output stream.
        assertTrue(file.length() > 0)
        click("Done")
        // Waiting for both texts confirms the flow landed back on the settings screen and not on
        // some other page.
        run.compose.waitUntil(5_000) { shown("Backup and restore") && shown("Terms of use") }
    }

    /** Imports [file] from settings → backup, unlocks with [password] (a wrong one first), previews and restores. */
    private fun restore(file: File, password: String?, transactions: Int) {
        click("Backup and restore")
        click("Restore from a backup")
        answerPicker(file)
        if (password != null) {
            run.compose.waitUntil(60_000) { shown("This backup is encrypted") }
            // A wrong password goes in first, so the error path is exercised before the real
            // unlock.
            run.compose.onNodeWithText("Enter the password").performTextInput("wrong-password")
            click("Unlock")
            run.compose.waitUntil(60_000) { shown("Wrong password, or the file is damaged") }
            // Replacement rather than input, so the wrong text is cleared instead of being
            // appended to.
            run.compose.onNodeWithText("Enter the password").performTextReplacement(password)
            click("Unlock")
        }
        run.compose.waitUntil(60_000) { shown("Backup preview") }
        assertTrue(shown("transactions: $transactions"))
        // The first "Replace" is on the preview page and the second on the confirmation dialog,
        // which click reaches by taking the last match.
        click("Replace")
        run.compose.waitUntil(5_000) { shown("Replace current data?") }
        click("Replace")
        run.compose.waitUntil(60_000) { shown("Backup restored") }
        click("Done")
        run.compose.waitUntil(5_000) { shown("Terms of use") }
    }

    private fun openBackup() {
        run.start()
        run.openSettings()
        click("Backup and restore")
    }

    private fun changeLedger() = runBlocking {
        // Adds an account, deletes the first tag, and deletes every budget, so all three parts of
        // the snapshot differ before the restore. The tag lookup needs at least one tag to exist,
        // which both UI tests ensure by creating one.
        run.app.accountRepository.create(AccountDraft("Extra", ManagedAccountType.ASSET, "creditcard", "neutral", BigDecimal("9"), true, null, null, null, null, "USD"))
        run.app.tagRepository.delete(run.app.tagRepository.loadManagement().tags[0].id)
        run.app.budgetRepository.loadManagement().budgets.forEach { run.app.budgetRepository.delete(it.id) }
    }

    @Test
    fun plainBackupExportsAndRestores() {
        val seed = LedgerSeed(run.app)
        runBlocking {
            // One tagged expense and one budget give the backup data in every table the snapshot
            // reads.
            val trip = run.app.tagRepository.create(TagDraft("Trip", "#00FF00"))
            run.app.transactionEntryRepository.create(
                NewLedgerTransaction(amount = Money.parse("8"), kind = TransactionKind.EXPENSE, currency = CurrencyCode.USD,
                    sourceAccountId = seed.cash, categoryId = seed.food, tagIds = setOf(trip), aggregationTimeZoneIdentifier = "UTC",
                    timestamp = Instant.now().minusSeconds(60), note = "Tagged"),
            )
            run.app.budgetRepository.create(BudgetDraft("Monthly limit", BigDecimal("200"), "USD", BudgetPeriod.MONTHLY,
                BudgetStatus.ACTIVE, emptySet(), emptySet(), true, "UTC", false, 0.8, null, null, null))
        }
        val before = snapshot()
        val file = File(run.app.filesDir, "plain.monaura")
        openBackup()
        export(file, null)
        changeLedger()
        // before.third.first is the count taken before export; the preview must show that same
        // number of transactions.
        restore(file, null, before.third.first)
        assertEquals(before, snapshot())
    }

    @Test
    fun encryptedBackupRefusesWrongPasswordAndRestores() {
        LedgerSeed(run.app)
        runBlocking { run.app.tagRepository.create(TagDraft("Trip", "#00FF00")) }
        val before = snapshot()
        val file = File(run.app.filesDir, "locked.monaura")
        openBackup()
        export(file, "secret-42")
        changeLedger()
        restore(file, "secret-42", before.third.first)
        assertEquals(before, snapshot())
    }

    @Test
    fun damagedBackupIsRefusedAndStateRoutesFailures() = runBlocking {
        // A plain, unencrypted export is the reference file that the altered copies are made from.
        val exported = run.app.backupRepository.export(null).file
        val bytes = exported.readBytes()
        // Adds one to the middle byte, with toByte wrapping 127 round to -128; in a 1000-byte file
        // the byte at index 500 changes. The cut copy below drops only the final byte.
        val damaged = File(run.app.cacheDir, "damaged.monaura").apply { writeBytes(bytes.copyOf().also { it[bytes.size / 2] = (it[bytes.size / 2] + 1).toByte() }) }
        val cut = File(run.app.cacheDir, "cut.monaura").apply { writeBytes(bytes.copyOf(bytes.size - 1)) }
        for (file in listOf(damaged, cut)) {
            // Both a single changed byte and a one-byte truncation must make prepare fail instead
            // of returning counts.
            assertTrue(runCatching { run.app.backupRepository.prepare(file, null) }.isFailure)
        }
        // The intact export still prepares and reports at least one account, so the failures above
        // come from the damage itself.
        assertTrue(run.app.backupRepository.prepare(exported, null).counts.getValue("accounts") > 0)

        // The state unlocks only on backup_password_required; any other failure returns to the overview.
        val locked = object : TableBackupRepository by run.app.backupRepository {
            // Stands in for an encrypted backup. With no password it raises the password-required
            // message, with "right" it returns the real preview of the plain export, and with
            // anything else it raises the authentication message.
            override suspend fun prepare(file: File, password: String?) =
                if (password == "right") run.app.backupRepository.prepare(exported, null) else throw IllegalArgumentException(if (password == null) "backup_password_required" else "backup_authentication")
        }
        val state = TableBackupState(locked)
        // The same exported content under a .txt name ends on the overview with the open error,
        // while under a .monaura name below it reaches UNLOCK, so the result here depends on the
        // name passed in.
        state.importFile("notes.txt") { exported }
        assertEquals(TableBackupState.Page.OVERVIEW to R.string.backup_open_error, state.page to state.error)
        state.importFile("x.monaura") { File(run.app.cacheDir, "copy.monaura").apply { writeBytes(bytes) } }
        assertEquals(TableBackupState.Page.UNLOCK, state.page)
        state.restorePassword = "wrong"
        // The authentication failure keeps the page on UNLOCK and sets the password error rather
        // than going back to the overview.
        state.unlock()
        assertEquals(TableBackupState.Page.UNLOCK to R.string.backup_password_error, state.page to state.error)
        state.restorePassword = "right"
        state.unlock()
        assertEquals(TableBackupState.Page.PREVIEW, state.page)

        // A new password needs six characters as seen (accents combined) and a matching confirmation.
        state.openCreate()
        state.password = "e\u0301".repeat(5)
        state.confirmation = state.password
        assertTrue(!state.canCreate)
        state.password = "e\u0301".repeat(6)
        // Six visible letters are long enough, but the confirmation still holds the five-letter
        // value, so the two don't match.
        assertTrue(!state.canCreate)
        state.confirmation = state.password
        assertTrue(state.canCreate)
        state.setProtection(false)
        // With protection off, creation no longer depends on the password fields.
        assertTrue(state.canCreate)
    }
}
