/*
 * Tests the account screens through the running app: the account limit and paywall, deleting and
 * archiving, cover upload, currency conversion, credit fields, the detail screen, reordering, and
 * a view model's recovery after a failed reload. Tests act through the compose UI and confirm the
 * stored result with accounts(), which idles the main looper before reading the repository. Setup
 * data is written straight through the repositories under runBlocking. The last test drives
 * AccountViewModel directly over a repository wrapper that can fail one read.
 */
package com.pridavio.monaura.feature.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.AccountRepository
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountManagementTest {
    @get:Rule
    val run = AppRun()

    /**
     * Delegates to the rule's waitUntil, with a label naming what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = run.waitUntil(what, condition = condition)

    /**
     * Waits for any node showing the text, optionally as a substring, searching the unmerged tree.
     */
    private fun waitText(text: String, substring: Boolean = false) = waitUntil(text) {
        run.compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Lets the main looper run first: view model work resumes there, and a repository read alone does not idle it.
    private fun accounts() = run.compose.waitForIdle().let { runBlocking { run.app.accountRepository.loadManagement() } }

    /**
     * Opens the account list from the Me tab; the row is matched by substring, and the Add account
     * button shows the list is on screen.
     */
    private fun openAccounts() {
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        waitText("Active accounts")
        run.compose.onNode(hasText("Active accounts", substring = true)).performClick()
        waitUntil("accounts") { run.compose.onAllNodesWithContentDescription("Add account").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * An asset account in CNY with the given opening balance, ten unless stated.
     */
    private fun draft(name: String, balance: BigDecimal = BigDecimal.TEN) = AccountDraft(
        name, ManagedAccountType.ASSET, "creditcard", "#007AFF", balance, true, null, null, null, null, "CNY",
    )

    @Test
    fun sixthAccountWithoutProOpensPaywallAndDeleteRemovesOne() {
        // Three accounts with a balance and A4 with none; with the seeded cash account that makes
        // five, which the screen shows as 5/5.
        runBlocking { listOf("A1", "A2", "A3").forEach { run.app.accountRepository.create(draft(it)) }
            run.app.accountRepository.create(draft("A4", BigDecimal.ZERO)) }
        openAccounts()
        waitText("A4")
        waitText("5/5")
        run.compose.onNodeWithText("A4", useUnmergedTree = true).performClick()
        waitText("Delete")
        run.compose.onNodeWithText("Delete").performClick()
        waitText("Delete this account?")
        // Both the detail button and the dialog's confirm read Delete; the last matching node is
        // taken as the confirm.
        run.compose.onAllNodesWithText("Delete").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        // A4 was created with a zero balance and is removed outright.
        waitUntil("deleted") { accounts().accounts.none { it.name == "A4" } }
        // Creating A5 through the repository brings the list back to five, so the next save from
        // the form would be a sixth account.
        runBlocking { run.app.accountRepository.create(draft("A5")) }
        run.compose.onNodeWithContentDescription("Add account").performClick()
        waitText("New account")
        run.compose.onNode(hasSetTextAction() and hasText("Account name")).performTextInput("Sixth")
        run.compose.onNodeWithText("Save").performClick()
        waitUntil("paywall") { run.compose.onAllNodesWithTag("paywall.page").fetchSemanticsNodes().isNotEmpty() }
        // The paywall opens instead of a save, so the count stays at five.
        assertEquals(5, accounts().accounts.size)
    }

    @Test
    fun aChosenCoverIsStoredWithTheNewAccount() {
        val photo = File(run.app.cacheDir, "cover.png")
        // An 80 by 50 PNG in the cache directory is the file that gets picked.
        photo.outputStream().use { Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openAccounts()
        run.compose.onNodeWithContentDescription("Add account").performClick()
        waitText("New account")
        run.compose.onNode(hasSetTextAction() and hasText("Account name")).performTextInput("Covered")
        run.compose.onNodeWithText("Choose cover").performClick()
        waitUntil("cover editor") { run.compose.onAllNodesWithContentDescription("Tap to upload a cover").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Tap to upload a cover").performClick()
        waitText("Files")
        run.compose.onNodeWithText("Files").performClick()
        run.compose.waitForIdle()
        // Choosing Files started an activity for result; answering it with the photo's file URI is
        // what hands the image to the cover editor.
        run.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitText("Upload again")
        run.compose.onNodeWithContentDescription("Use image").performClick()
        waitText("Change cover")
        run.compose.onNodeWithText("Save").performClick()
        waitUntil("saved") { accounts().accounts.any { it.name == "Covered" } }
        val path = accounts().accounts.single { it.name == "Covered" }.cardCoverImagePath!!
        // The stored path must be a file directly inside account_media under the app's files
        // directory; the path is the failure message.
        assertTrue(path, File(path).isFile && File(path).parentFile == File(run.app.filesDir, "account_media"))
    }

    private fun back() = run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Enters a 12.50 expense on the account; gives its category's name. */
    private fun record(accountId: String, note: String): String = runBlocking {
        val repo = run.app.transactionEntryRepository
        val options = repo.loadOptions(TransactionKind.EXPENSE)
        repo.create(NewLedgerTransaction(
            amount = Money.parse("12.50"), kind = TransactionKind.EXPENSE, currency = CurrencyCode.USD, sourceAccountId = accountId,
            categoryId = options.categories.first().id, aggregationTimeZoneIdentifier = "UTC", timestamp = Instant.now(), note = note,
        ))
        options.categories.first().name
    }

    @Test
    fun accountInAnotherCurrencyCountsConvertedInBothOverviews() {
        // Rates are refreshed first, so a EUR rate exists when the account is saved.
        runBlocking { run.app.currencyRepository.refreshRates() }
        openAccounts()
        run.compose.onNodeWithContentDescription("Add account").performClick()
        waitText("New account")
        run.compose.onNode(hasSetTextAction() and hasText("Account name")).performTextInput("Euro wallet")
        run.compose.onNode(hasSetTextAction() and hasText("Opening balance")).performTextInput("108.42")
        run.compose.onNodeWithText("Currency:", substring = true).performClick()
        waitUntil("EUR") { run.compose.onAllNodesWithContentDescription("EUR Euro").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("EUR Euro").performClick()
        run.compose.onNodeWithText("Save").performClick()
        waitUntil("saved") { accounts().accounts.any { it.name == "Euro wallet" } }
        // The typed balance was carried into euros at the stand-in's 1.0842 USD per euro, and is
        // counted back in dollars over the seeded empty cash account.
        val euro = accounts().accounts.single { it.name == "Euro wallet" }
        assertEquals("EUR", euro.currencyCode)
        // Scale 2 with HALF_UP trims the digits left by the division: 108.42 / 1.0842 gives
        // 100.00.
        assertEquals(BigDecimal("100.00"), euro.balance.setScale(2, RoundingMode.HALF_UP))
        // Net worth is summed in dollars, so the euro account counts as 108.42 again.
        assertEquals(BigDecimal("108.42"), accounts().overview.netWorth!!.setScale(2, RoundingMode.HALF_UP))
        back()
        run.compose.onNodeWithText("Home").performClick()
        // Home shows the same net worth, found by its content description.
        waitUntil("home net worth") { run.compose.onAllNodesWithContentDescription("$108.42").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun creditAccountKeepsItsLimitAndDaysAndCountsAsDebt() {
        openAccounts()
        run.compose.onNodeWithContentDescription("Add account").performClick()
        waitText("New account")
        run.compose.onNodeWithText("Credit account").performClick()
        run.compose.onNode(hasSetTextAction() and hasText("Account name")).performTextInput("Card")
        // A negative opening balance on a credit account is money owed.
        run.compose.onNode(hasSetTextAction() and hasText("Opening balance")).performTextInput("-200")
        run.compose.onNode(hasSetTextAction() and hasText("Credit limit")).performTextInput("1000")
        run.compose.onNode(hasSetTextAction() and hasText("Statement day")).performTextInput("5")
        run.compose.onNode(hasSetTextAction() and hasText("Payment due day")).performTextInput("20")
        run.compose.onNodeWithText("Save").performClick()
        waitUntil("saved") { accounts().accounts.any { it.name == "Card" } }
        val card = accounts().accounts.single { it.name == "Card" }
        assertEquals(listOf(ManagedAccountType.CREDIT, BigDecimal("1000"), 5, 20), listOf(card.type, card.creditLimit, card.billingDay, card.paymentDay))
        // The 200 owed shows as credit debt, as a positive amount.
        assertEquals(BigDecimal("200"), accounts().overview.creditDebt)
        run.compose.onNodeWithText("Card", useUnmergedTree = true).performClick()
        waitText("Available credit")
        // Available credit is the 1000 limit less the 200 owed: 800 USD.
        waitText("800 USD")
    }

    @Test
    fun detailShowsAnEnteredTransactionThenSetDefaultAndEdit() {
        accounts()
        // An opening balance of 100 in USD, so the expense from record is in the account's own
        // currency.
        val id = runBlocking { run.app.accountRepository.create(draft("Wallet", BigDecimal("100")).copy(currencyCode = "USD")) }
        val category = record(id, "Probe coffee")
        openAccounts()
        waitText("Wallet")
        run.compose.onNodeWithText("Wallet", useUnmergedTree = true).performClick()
        // The opening balance and the expense.
        waitText("Transactions: 2")
        waitText(category)
        run.compose.onNodeWithText("Set as default").performClick()
        // Set as default disappears once the account is the default, which is what this wait
        // checks.
        waitUntil("default") { run.compose.onAllNodesWithText("Set as default").fetchSemanticsNodes().isEmpty() }
        assertEquals(true, accounts().accounts.single { it.id == id }.isDefault)
        run.compose.onNodeWithText("Edit").performClick()
        waitText("Edit account")
        // The name field is found by its current text, Wallet, and its text is replaced as a
        // whole.
        run.compose.onNode(hasSetTextAction() and hasText("Wallet")).performTextReplacement("Daily wallet")
        run.compose.onNodeWithText("Save").performClick()
        waitUntil("renamed") { accounts().accounts.single { it.id == id }.name == "Daily wallet" }
        waitText("Daily wallet")
    }

    @Test
    fun reorderThenAnAccountWithHistoryIsArchivedNotDeleted() {
        accounts()
        // B1 has an opening balance of ten, B2 none; they follow the seeded Cash in that order.
        runBlocking { run.app.accountRepository.create(draft("B1")); run.app.accountRepository.create(draft("B2", BigDecimal.ZERO)) }
        openAccounts()
        waitText("B2")
        run.compose.onNodeWithContentDescription("Reorder accounts").performClick()
        // The third Move up button belongs to the third row, B2, so it moves above B1 and the
        // order becomes Cash, B2, B1.
        run.compose.onAllNodesWithContentDescription("Move up")[2].performClick()
        waitUntil("reordered") { accounts().accounts.sortedBy { it.sortOrder }.map { it.displayName } == listOf("Cash", "B2", "B1") }
        // B1's opening balance is a transaction, so it can only be archived.
        run.compose.onNodeWithText("B1", useUnmergedTree = true).performClick()
        waitText("Delete")
        run.compose.onNodeWithText("Delete").performClick()
        waitText("Delete this account?")
        run.compose.onAllNodesWithText("Delete").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        // The delete is refused with a message; after OK, the detail offers Archive instead.
        waitText("This account has transactions", substring = true)
        run.compose.onNodeWithText("OK").performClick()
        run.compose.onNodeWithText("Archive").performClick()
        waitUntil("archived") { accounts().accounts.single { it.name == "B1" }.isArchived }
        // Unarchive appearing shows the screen reflects the archived state.
        waitText("Unarchive")
    }

    @Test
    fun aReloadFailingAfterASaveIsRetriedAndKeepsTheNewDefault() {
        val real = run.app.accountRepository
        var failReload = false
        // Delegates every call to the real repository except loadManagement, which throws once
        // when failReload is armed and disarms itself, so exactly one read fails.
        val repository = object : AccountRepository by real {
            override suspend fun loadManagement() =
                if (failReload) { failReload = false; throw IllegalStateException("read failed") } else real.loadManagement()
        }
        val model = AccountViewModel(repository)
        // View model coroutines resume on the main looper, so each poll idles it before testing
        // the condition.
        fun settle(condition: () -> Boolean) = waitUntil("view model") { shadowOf(Looper.getMainLooper()).idle(); condition() }
        // The first load runs with failReload false and must succeed.
        settle { model.uiState.value.management.accounts.isNotEmpty() }
        var saved = false
        failReload = true
        // The save itself completes, as the callback shows; the reload after it is the read that
        // fails.
        model.save(null, draft("Recovered"), makeDefault = true) { saved = true }
        settle { saved }
        // After the failed reload, the error carries the exception's message and a recovery is
        // pending; its defaultAccountId is expected null, even though the save asked for a
        // default.
        assertEquals("read failed", model.uiState.value.errorMessage)
        assertEquals(null, model.uiState.value.recovery!!.defaultAccountId)
        // Retrying reloads with the flag cleared; recovery ends and the stored account is still
        // the default, so the save's default was kept.
        model.retryRecovery()
        settle { model.uiState.value.recovery == null }
        assertEquals(true, model.uiState.value.management.accounts.single { it.name == "Recovered" }.isDefault)
    }
}
