/*
 * Tests the history repository's filters, totals, edits, soft deletes, settlements and batch
 * actions against a fresh ledger. Each test builds its own LedgerSeed inside the app that the
 * AppRun rule provides. Entries are compared by their note text through notes(), so each assertion
 * reads as a set of labels while the ids come from the seed.
 */
package com.pridavio.monaura.feature.history

import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.TransactionBatchAction
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.core.model.TransactionStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

/** The ledger rules that history and budgets rest on, through the app's own repositories. */
@RunWith(RobolectricTestRunner::class)
class LedgerRulesTest {
    @get:Rule
    val run = AppRun()

    /**
     * This is a getter, so it reads run.app on every use, after the rule has set the app up,
     * rather than once when the class is built.
     */
    private val history get() = run.app.transactionHistoryRepository
    /**
     * Loads one page for the filter and keeps only the notes. Dropping "Initial Balance" leaves
     * the notes that LedgerSeed writes. Because the result is a set, two entries with the same
     * note count once.
     */
    private suspend fun notes(filter: TransactionHistoryFilter = TransactionHistoryFilter()) =
        history.loadPage(filter).items.map { it.note }.toSet() - "Initial Balance"

    @Test
    fun filtersTotalsEditDeleteAndUndo() = runBlocking {
        val s = LedgerSeed(run.app)
        // An empty filter matches every seeded entry, the transfer included.
        assertEquals(setOf("Lunch", "Taxi", "Salary", "Move"), notes())
        // The text filter matches on part of a note: "Tax" finds "Taxi" and nothing else.
        assertEquals(setOf("Taxi"), notes(TransactionHistoryFilter(text = "Tax")))
        assertEquals(setOf("Lunch", "Taxi"), notes(TransactionHistoryFilter(kind = TransactionKind.EXPENSE)))
        // Lunch has cash as its source and Move has cash as its transfer destination, so the
        // account filter matches either side of an entry.
        assertEquals(setOf("Lunch", "Move"), notes(TransactionHistoryFilter(accountId = s.cash)))
        // Expense is 12.50 + 40 = 52.50 and income is 1000, so the 100 transfer counts as neither.
        // compareTo ignores scale, so 52.5 and 52.50 compare as equal.
        val summary = history.loadSummary(TransactionHistoryFilter(), "USD")
        assertEquals(0, BigDecimal("52.50").compareTo(summary.expense))
        assertEquals(0, BigDecimal("1000").compareTo(summary.income))

        val entry = run.app.transactionEntryRepository
        // Edits go through the entry repository's draft, and the history detail reads the changed
        // note back. The !! makes the test fail if no draft exists.
        entry.edit(entry.loadDraft(s.lunch)!!.copy(note = "Dinner"))
        assertEquals("Dinner", history.loadDetail(s.lunch)!!.note)

        // Deletion is reversible: setDeleted(true) hides Taxi from the page and setDeleted(false)
        // brings it back under the same id.
        history.setDeleted(s.taxi, true)
        assertEquals(setOf("Dinner", "Salary", "Move"), notes())
        history.setDeleted(s.taxi, false)
        assertEquals(setOf("Dinner", "Taxi", "Salary", "Move"), notes())
    }

    @Test
    fun settlementAndBatch() = runBlocking {
        val s = LedgerSeed(run.app)
        // Records a 40 refund of the taxi expense into cash and checks that the entry's status
        // becomes REFUNDED.
        history.recordSettlement(s.taxi, TransactionStatus.REFUNDED, s.cash, BigDecimal("40"))
        assertEquals(TransactionStatus.REFUNDED, history.loadDetail(s.taxi)!!.status)

        val move = history.prepareBatch(setOf(s.lunch), TransactionBatchAction.CATEGORY, s.transport)
        // A category batch returns null from applyBatch, while a DELETE batch returns the value
        // that undoBatchDeletion takes.
        assertNull(history.applyBatch(move))
        assertEquals(s.transport, history.loadDetail(s.lunch)!!.categoryId)

        // The ids come from the same filter the list uses, so an EXPENSE filter selects exactly
        // the two expenses.
        val ids = history.batchSelectionIds(TransactionHistoryFilter(kind = TransactionKind.EXPENSE))
        val deletion = history.applyBatch(history.prepareBatch(ids, TransactionBatchAction.DELETE))!!
        assertEquals(setOf(s.lunch, s.taxi), ids)
        assertEquals(setOf("Salary", "Move"), notes())
        history.undoBatchDeletion(deletion)
        // containsAll only requires the four seeded notes to be back, so any extra notes present
        // after the settlement do not fail the check.
        assertEquals(true, notes().containsAll(setOf("Lunch", "Taxi", "Salary", "Move")))
    }
}
