/*
 * Drives the budget screens end to end under Robolectric, with a seeded ledger and the real app
 * wiring that the AppRun rule provides. Screens are opened by deep link, and every check polls the
 * semantics tree through `waitFor`, which fails the test after ten seconds. `click` and `last`
 * pick the last match, so a node on the topmost layer wins over the same text on a screen beneath
 * it. Budgets that the free plan would refuse are created through a separate repository whose Pro
 * check always passes. The UI then lists them alongside budgets made through the screens.
 */
package com.pridavio.monaura.feature.budget

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.core.database.MonauraDatabase
import com.pridavio.monaura.core.database.RoomBudgetRepository
import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.BudgetPeriod
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.ProAccess
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import com.pridavio.monaura.feature.history.LedgerSeed
import com.pridavio.monaura.feature.history.anHourAgoToday
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal

/**
 * The tall screen lets long forms and lists lay out more rows before any scrolling is needed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class BudgetJobsTest {
    /**
     * The rule supplies the compose test rule, the application, the activity scenario and `start`,
     * which every test uses.
     */
    @get:Rule
    val run = AppRun()

    /**
     * Returns at once without waiting, so it is only meant inside `waitFor`. Substring matching on
     * the unmerged tree finds text such as "$52.50" inside a row that reads "$52.50 / $200.00".
     */
    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * `waitUntil` throws once ten seconds pass without the condition holding, and that fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) = run.compose.waitUntil(10_000, condition)

    // The topmost match: home stays composed under the budgets layer.
    private fun click(text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) =
        last(hasText(text)).performSemanticsAction(action)

    /**
     * Waits until at least one node matches. It then fetches again, so the index it uses is taken
     * from the current tree rather than an earlier snapshot.
     */
    private fun last(matcher: SemanticsMatcher) = run.compose.onAllNodes(matcher).let { nodes ->
        waitFor { nodes.fetchSemanticsNodes().isNotEmpty() }
        nodes[nodes.fetchSemanticsNodes().lastIndex]
    }

    /**
     * Editable nodes are counted in tree order, so callers rely on the form placing the name field
     * first and the amount field second.
     */
    private fun field(index: Int) = run.compose.onAllNodes(hasSetTextAction())[index]

    /**
     * The explicit class name sends the link straight to MainActivity instead of through intent
     * resolution.
     */
    private fun open(link: String) =
        run.start(Intent(Intent.ACTION_VIEW, Uri.parse("monaura://$link")).setClassName(run.app, MainActivity::class.java.name))

    /** Pro turned on in test code only, for what the free plan refuses. */
    private fun proBudgets() = RoomBudgetRepository(MonauraDatabase.create(run.app), run.app.currencyRepository, proAccess = ProAccess { true })

    /**
     * The remaining positional arguments are fixed: a monthly, active USD budget in the UTC zone,
     * with an empty first set.
     */
    private fun draft(name: String, amount: String, categories: Set<String> = emptySet()) = BudgetDraft(name, BigDecimal(amount), "USD",
        BudgetPeriod.MONTHLY, BudgetStatus.ACTIVE, emptySet(), categories, true, "UTC", false, 0.8, null, null, null)

    @Test
    fun createEditPauseResumeDeleteAndSecondNeedsPro() {
        // The seeded ledger's spending this month comes to $52.50, and every amount below is
        // derived from that figure.
        LedgerSeed(run.app)
        open("budget-management")
        waitFor { shown("No budgets yet") }
        click("New")
        waitFor { shown("Save") }
        field(0).performTextInput("Month")
        field(1).performTextInput("200")
        click("Save")
        // Budget 200 minus spent 52.50 leaves $147.50 remaining. 52.50 / 200 = 26.25%, shown as
        // 26%.
        waitFor { shown("$52.50") && shown("$147.50") && shown("26%") }
        // Going back leaves the detail and returns to the management list, where the row shows
        // spent over limit.
        pressBack()
        waitFor { shown("Month") && shown("$52.50 / $200.00") }
        // The long press opens the row's menu, which offers the edit and delete items.
        click("Month", SemanticsActions.OnLongClick)
        click("Edit budget")
        waitFor { shown("Save") }
        // Replacement clears the old 200 before typing, whereas input would append to it.
        field(1).performTextReplacement("100")
        click("Save")
        // With a limit of 100: 100 − 52.50 = $47.50 left, and 52.5% is shown rounded up to 53%.
        waitFor { shown("$47.50") && shown("53%") }
        click("Pause")
        waitFor { shown("Resume") && shown("Paused") }
        click("Resume")
        waitFor { shown("Pause") && !shown("Paused") }
        pressBack()
        waitFor { shown("$52.50 / $100.00") }
        // A second budget on the free plan is refused and the paywall opens instead of a saved
        // detail.
        click("New")
        waitFor { shown("Save") }
        field(0).performTextInput("Second")
        field(1).performTextInput("50")
        click("Save")
        waitFor { run.compose.onAllNodes(androidx.compose.ui.test.hasTestTag("paywall.page")).fetchSemanticsNodes().isNotEmpty() }
        run.compose.onNodeWithTag("paywall.close").performSemanticsAction(SemanticsActions.OnClick)
        // Closing the paywall lands back on the unsaved "New budget" form, so two back presses are
        // needed to reach the list.
        waitFor { run.compose.onAllNodes(androidx.compose.ui.test.hasTestTag("paywall.page")).fetchSemanticsNodes().isEmpty() && shown("New budget") }
        pressBack()
        waitFor { shown("$52.50 / $100.00") }
        click("Month", SemanticsActions.OnLongClick)
        // The first "Delete" is the menu item. The second, also taken as the last match, is the
        // confirm button in the dialog that now sits on top.
        click("Delete")
        waitFor { shown("Delete this budget?") }
        click("Delete")
        waitFor { shown("No budgets yet") }
        // Checks the database as well as the screen, so the row really is gone rather than just
        // hidden.
        assertEquals(emptyList<Any>(), runBlocking { run.app.budgetRepository.loadManagement().budgets })
    }

    private fun pressBack() {
        // Back goes through the dispatcher, which runs the screens' own back handlers. Waiting for
        // idle lets the pop finish before the next check.
        run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.compose.waitForIdle()
    }

    /**
     * Sorts the two rows by their top edge and reads each node's first text value, which gives the
     * names in on-screen order.
     */
    private fun order() = run.compose.onAllNodes(hasText("First") or hasText("Second")).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text }

    @Test
    fun reorder() {
        LedgerSeed(run.app)
        // Both budgets go through the Pro repository, because the free plan allows only one.
        val pro = proBudgets()
        runBlocking { pro.create(draft("First", "100")); pro.create(draft("Second", "100")) }
        open("budget-management")
        waitFor { shown("First") && shown("Second") }
        click("Reorder")
        waitFor { shown("Done") }
        // The first "Move down" belongs to the top row, "First", so pressing it swaps the two
        // rows.
        run.compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Move down"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("Done")
        // The new order must still hold after leaving reorder mode, which is when it is saved.
        waitFor { shown("Reorder") && order() == listOf("Second", "First") }
    }

    @Test
    fun categoryBudgetAndItsTransactionsPaged() {
        val s = LedgerSeed(run.app)
        runBlocking {
            // Makes 55 food expenses of $1. Snack i is timed 55 − i seconds after an hour ago, so
            // Snack 0 is the newest (+55 s) and Snack 54 the oldest (+1 s).
            repeat(55) { i ->
                run.app.transactionEntryRepository.create(NewLedgerTransaction(
                    amount = Money.parse("1"), kind = TransactionKind.EXPENSE, currency = CurrencyCode.USD, sourceAccountId = s.cash,
                    categoryId = s.food, aggregationTimeZoneIdentifier = "UTC", timestamp = anHourAgoToday().plusSeconds(55L - i), note = "Snack $i",
                ))
            }
        }
        // A category budget needs Pro; Taxi lies in another category.
        val id = runBlocking { proBudgets().create(draft("Food", "100", setOf(s.food))) }
        // The budget's id from `create` goes into the deep link query.
        open("budget-detail?id=$id")
        // Spent is 55 × $1 from the snacks plus the seed's $12.50 Lunch in food, giving $67.50.
        // The seed's Taxi is not counted.
        waitFor { shown("$67.50") && shown("Snack 0") }
        click("View all")
        waitFor { shown("Transactions") && shown("Snack 0") }
        // The list is the last scrollable node with a snack row inside it, which is the full
        // transaction list and not the detail's short preview.
        val list = last(hasScrollAction() and hasAnyDescendant(hasText("Snack", substring = true)))
        // Reaching the end loads the older page: 55 snacks, then Lunch as the 56th row.
        list.performScrollToIndex(50)
        // Index 55 exists only once the next page has arrived, so the scroll is retried under
        // `runCatching` until it stops throwing and Snack 54 is visible.
        waitFor { runCatching { list.performScrollToIndex(55) }.isSuccess && shown("Snack 54") }
    }
}
