package com.pridavio.monaura.feature.main

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HomeJobsTest {
    @get:Rule
    val run = AppRun()

    private val zone = ZoneId.systemDefault()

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

    private fun waitFor(text: String) =
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeOverviewAndRecentHistoryShowEntries() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        record(TransactionKind.INCOME, "100", "Probe pay")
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
        run.compose.onNodeWithText("Statistics").performClick()
        run.compose.onNodeWithText("Month").performClick()
        run.compose.waitUntil(5_000) {
            run.compose.onAllNodes(hasText("Food & Dining") and hasText("$42.50")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun calendarLinkShowsTheDaysTransactions() {
        val day = LocalDate.now().minusDays(3)
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch", day)
        run.start(run.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("monaura://statistics-calendar?date=$day")))
        waitFor("Expense $42.50")
        waitFor("1 transactions")
    }

    @Test
    fun headerActionsOpenEarningsAndReceipt() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        run.start()
        run.compose.onNodeWithContentDescription("Today's earnings").performClick()
        waitFor("Monthly income")
        run.compose.onAllNodes(hasSetTextAction())[0].performTextInput("3000")
        run.compose.onNodeWithText("Start").performClick()
        waitFor("Earned today")
        run.compose.onNodeWithContentDescription("Cancel").performClick()
        run.compose.onNodeWithContentDescription("Daily receipt").performClick()
        waitFor("Preparing the receipt…")
    }

    @Test
    fun receiptOfADayWithoutCashIsPrinted() {
        run.start()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithContentDescription("Daily receipt").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithContentDescription("Daily receipt").performClick()
        waitFor("Preparing the receipt…")
        run.compose.waitUntil(20_000) { run.compose.onAllNodesWithText("Preparing the receipt…").fetchSemanticsNodes().isEmpty() }
        run.compose.onNodeWithContentDescription("0 transactions", substring = true).assertExists()
        waitFor("Share")
    }

    @Test
    fun profileCountsEntries() {
        record(TransactionKind.EXPENSE, "42.50", "Probe lunch")
        record(TransactionKind.INCOME, "100", "Probe pay")
        run.start()
        run.compose.onNodeWithText("Me").performClick()
        run.compose.waitUntil(5_000) {
            run.compose.onAllNodes(hasText("Records") and hasText("2")).fetchSemanticsNodes().isNotEmpty()
        }
        waitFor("DAYS RECORDED")
    }
}
