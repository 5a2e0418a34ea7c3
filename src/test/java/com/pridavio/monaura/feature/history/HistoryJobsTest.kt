/*
 * Runs the history and related screens against the seeded ledger: filters, base-currency totals,
 * refunds, batch edits, statistics, search and undo, budget detail links, and sharing. The helpers
 * mirror the budget tests. `shown` is an instant substring check on the unmerged tree, `waitFor`
 * polls it for up to ten seconds, and `click` and `chip` wait for a match and then act on the last
 * one. `expense` adds USD or other-currency expenses a given number of days back in UTC, so the
 * expected counts and sums can be worked out from the seed plus these extras. Most tests enter
 * through `openHistory`.
 */
package com.pridavio.monaura.feature.history

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.domain.BudgetPeriod
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import java.math.BigDecimal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The tall screen keeps all history rows laid out, so text checks find them without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistoryJobsTest {
    @get:Rule
    val run = AppRun()

    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // The topmost match: home stays composed under the history layer.
    private fun click(text: String) = run.compose.onAllNodesWithText(text).let { nodes ->
        waitFor { nodes.fetchSemanticsNodes().isNotEmpty() }
        // Fetches again so the index reflects the tree as it is now, after the wait.
        nodes[nodes.fetchSemanticsNodes().lastIndex].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitFor(condition: () -> Boolean) = run.compose.waitUntil(10_000, condition)

    /**
     * Only selectable nodes match, so a filter chip is chosen rather than a transaction row with
     * the same text.
     */
    private fun chip(text: String) = run.compose.onAllNodes(hasText(text) and isSelectable()).let { nodes ->
        waitFor { nodes.fetchSemanticsNodes().isNotEmpty() }
        nodes[nodes.fetchSemanticsNodes().lastIndex].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Enters history from home's "View all" and waits for three seeded entries, which shows the
     * list has loaded.
     */
    private fun openHistory() {
        run.start()
        waitFor { shown("View all") }
        click("View all")
        waitFor { shown("Taxi") && shown("Lunch") && shown("Salary") }
    }

    /**
     * Each day back is 86,400 seconds before `anHourAgoToday`. For example, daysAgo 3 lands three
     * days earlier at the same time of day.
     */
    private fun expense(account: String, category: String, amount: String, note: String, daysAgo: Long,
        currency: CurrencyCode = CurrencyCode.USD, tags: Set<String> = emptySet()) = runBlocking {
        run.app.transactionEntryRepository.create(NewLedgerTransaction(
            amount = Money.parse(amount), kind = TransactionKind.EXPENSE, currency = currency, sourceAccountId = account,
            categoryId = category, tagIds = tags, aggregationTimeZoneIdentifier = "UTC",
            timestamp = anHourAgoToday().minusSeconds(daysAgo * 86_400), note = note,
        ))
    }

    @Test
    fun filterSheetCancelClearAndMonthStart() {
        val s = LedgerSeed(run.app)
        val tag = runBlocking { run.app.tagRepository.create(TagDraft("Trip", "blue")) }
        // The $7 grocery expense is the only entry tagged Trip, which the tag filter relies on.
        expense(s.cash, s.food, "7", "Groceries", 3, tags = setOf(tag))
        // The accounting month starts yesterday, so three days ago lies in the month before.
        run.app.personalizationRepository.setAccountingMonthStartDay(LocalDate.now().minusDays(1).dayOfMonth)
        openHistory()
        click("Filters")
        waitFor { shown("This month") }
        // Seven transactions in all. Groceries falls in the previous accounting month, so the
        // preview drops to 6.
        chip("This month")
        waitFor { shown("6 transactions") }
        // Cancel discards the unsaved chip, so all 7 come back.
        click("Cancel")
        waitFor { shown("7 transactions") }
        click("Filters")
        waitFor { shown("Trip") }
        chip("Trip")
        click("Apply")
        waitFor { shown("Filters (1)") && shown("1 transaction") && shown("$7.00") }
        click("Filters (1)")
        waitFor { shown("Clear filters") }
        click("Clear filters")
        // Cash and Food together match Groceries $7 and Lunch $12.50: 2 transactions, $19.50.
        chip("Cash")
        chip("Food & Dining")
        click("Apply")
        waitFor { shown("Filters (2)") && shown("2 transactions") && shown("$19.50") }
        click("Filters (2)")
        waitFor { shown("Clear filters") }
        // Clearing and applying with nothing chosen removes every filter.
        click("Clear filters")
        click("Apply")
        waitFor { shown("7 transactions") }
        click("Filters")
        chip("Custom range")
        waitFor { run.compose.onAllNodesWithContentDescription("Switch to text input mode").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Switch to text input mode").performSemanticsAction(SemanticsActions.OnClick)
        // The date picker's text mode takes digits as month, day, year.
        val day = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("MMddyyyy"))
        run.compose.onAllNodes(hasSetTextAction()).let { fields ->
            waitFor { fields.fetchSemanticsNodes().size >= 3 }
            val last = fields.fetchSemanticsNodes().lastIndex
            // The last two editable fields are the range's start and end. Both are set to the same
            // day three days ago, so only Groceries matches.
            fields[last - 1].performTextInput(day)
            fields[last].performTextInput(day)
        }
        click("Done")
        click("Apply")
        waitFor { shown("Filters (1)") && shown("1 transaction") && shown("$7.00") }
    }

    @Test
    fun totalsAndDaySumsInTheBaseCurrency() {
        LedgerSeed(run.app)
        val euro = runBlocking {
            // A EUR asset account with an opening balance of 50, which is converted to the base
            // currency in the totals.
            run.app.accountRepository.create(AccountDraft("Wallet", ManagedAccountType.ASSET, "creditcard", "neutral", BigDecimal("50"), true, null, null, null, null, "EUR"))
        }
        // At a rate of 2, each euro counts as two base dollars.
        run.app.currencyRepository.setManualRate(CurrencyCode.EUR, BigDecimal("2"))
        // Takes the first expense category offered, which the totals below treat as food.
        val food = runBlocking { run.app.transactionEntryRepository.loadOptions(TransactionKind.EXPENSE).categories[0].id }
        // €10 two days ago becomes −$20 in that day's sum.
        expense(euro, food, "10", "Museum", 2, CurrencyCode.EUR)
        openHistory()
        // Expenses 12.50 + 40 + €10 at 2 = $72.50; today's net 1000 - 52.50 + opening balances $500
        // and €50 at 2; two days ago -$20.
        waitFor { shown("$72.50") && shown("$1,547.50") && shown("-$20.00") }
    }

    @Test
    fun refundFromTheDetail() {
        LedgerSeed(run.app)
        openHistory()
        click("Taxi")
        waitFor { shown("Mark as refunded") }
        click("Mark as refunded")
        waitFor { shown("Receiving Account") && shown("Bank") }
        // The save button is found by test tag rather than by label.
        run.compose.onNodeWithTag("settlement.save").performSemanticsAction(SemanticsActions.OnClick)
        // Once refunded, the settlement sheet closes and the detail offers no second refund.
        waitFor { !shown("Receiving Account") && shown("Refunded") && !shown("Mark as refunded") }
    }

    @Test
    fun batchMoveDeleteAndUndo() {
        LedgerSeed(run.app)
        openHistory()
        click("Select")
        waitFor { shown("Tap transactions to select them") }
        click("Lunch")
        click("Taxi")
        waitFor { shown("2 selected") }
        // Batch actions are found by test tag, so they do not clash with row text.
        run.compose.onNodeWithTag("batch.category").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown("Dinner") }
        click("Dinner")
        waitFor { shown("Change the category of 2 transactions") }
        click("Confirm")
        waitFor { shown("2 transactions updated") }
        click("Select")
        click("Taxi")
        run.compose.onNodeWithTag("batch.account").performSemanticsAction(SemanticsActions.OnClick)
        // Account choices are named by content description starting with "Cash:", and the wait
        // lasts until the list shows them.
        waitFor { run.compose.onAllNodesWithContentDescription("Cash:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Cash:", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        // Taxi is moved from Bank to Cash, so only one transaction is affected.
        waitFor { shown("Move 1 transactions from Bank to Cash") }
        click("Confirm")
        waitFor { shown("1 transactions updated") }
        click("Select")
        click("Lunch")
        click("Taxi")
        run.compose.onNodeWithTag("batch.delete").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown("Delete 2 selected transactions") }
        // The last "Delete" is the confirm button in the dialog.
        click("Delete")
        waitFor { shown("2 transactions deleted") && !shown("Taxi") }
        // Undo must bring back both rows that the batch removed.
        run.compose.onNodeWithTag("batch.undo").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown("2 transactions restored") && shown("Taxi") && shown("Lunch") }
    }

    @Test
    fun categoryStatisticsDetail() {
        LedgerSeed(run.app)
        run.start()
        waitFor { shown("Statistics") }
        click("Statistics")
        waitFor { shown("Month") }
        click("Month")
        waitFor { shown("Food & Dining") }
        click("Food & Dining")
        // The category detail lists only Food entries: Lunch at $12.50 and no Taxi.
        waitFor { shown("Breakdown") && shown("Lunch") && shown("$12.50") && !shown("Taxi") }
    }

    @Test
    fun browseSearchDetailDeleteUndo() {
        LedgerSeed(run.app)
        run.start()
        waitFor { shown("View all") }
        click("View all")
        waitFor { shown("Taxi") && shown("Lunch") && shown("Salary") && shown("$52.50") }
        // "Tax" matches only Taxi, which totals $40.00.
        run.compose.onNodeWithTag("history.search").performTextInput("Tax")
        waitFor { shown("1 transaction") && shown("$40.00") }
        click("Taxi")
        // The detail shows the entry's notes: two $20.
        waitFor { shown("Transaction details") && run.compose.onAllNodesWithContentDescription("$20, ×2").fetchSemanticsNodes().isNotEmpty() }
        // The Delete icon opens a dialog, and its Delete button confirms.
        run.compose.onNodeWithContentDescription("Delete").performSemanticsAction(SemanticsActions.OnClick)
        click("Delete")
        waitFor { shown("Transaction deleted") }
        click("Undo")
        waitFor { !shown("Transaction deleted") && shown("Taxi") }
    }

    @Test
    fun budgetDetailLinkAndProLimit() {
        LedgerSeed(run.app)
        val draft = BudgetDraft("Monthly limit", BigDecimal("200"), "USD", BudgetPeriod.MONTHLY, BudgetStatus.ACTIVE, emptySet(),
            emptySet(), true, "UTC", false, 0.8, null, null, null)
        val id = runBlocking { run.app.budgetRepository.create(draft) }
        // `compareTo` ignores scale, so 52.5 and 52.50 count as equal.
        assertEquals(0, BigDecimal("52.50").compareTo(runBlocking { run.app.budgetRepository.loadBudget(id)!!.spent }))
        // The free plan allows one budget, so a second create throws ProRequired.
        assertThrows(ProRequired::class.java) { runBlocking { run.app.budgetRepository.create(draft.copy(name = "Second")) } }
        run.start(Intent(Intent.ACTION_VIEW, Uri.parse("monaura://budget-detail?id=$id")).setClassName(run.app, MainActivity::class.java.name))
        // 200 − 52.50 leaves $147.50. With no categories chosen, Taxi counts toward the budget and
        // is listed.
        waitFor { shown("Monthly limit") && shown("$147.50") && shown("Taxi") }
    }

    @Test
    fun shareDetailAsImage() {
        LedgerSeed(run.app)
        openHistory()
        click("Taxi")
        waitFor { shown("Transaction details") }
        run.compose.onNodeWithContentDescription("Share").performSemanticsAction(SemanticsActions.OnClick)
        var started: Intent? = null
        // Each poll takes the next started activity, and the wait ends once one has been recorded.
        waitFor { started = shadowOf(run.app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The chooser carries the real send intent as its extra.
        @Suppress("DEPRECATION") val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared file is looked up in the cache's shared_receipts folder, by the last segment
        // of the shared URI.
        val file = File(File(run.app.cacheDir, "shared_receipts"), uri.lastPathSegment!!)
        // A successful decode proves the shared file is a real image.
        assertNotNull(BitmapFactory.decodeFile(file.path))
    }
}
