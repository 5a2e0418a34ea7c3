package com.pridavio.monaura.feature.history

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.MainActivity
import com.pridavio.monaura.core.domain.BudgetDraft
import com.pridavio.monaura.core.domain.BudgetPeriod
import com.pridavio.monaura.core.domain.BudgetStatus
import com.pridavio.monaura.core.domain.ProRequired
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import java.math.BigDecimal
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistoryJobsTest {
    @get:Rule
    val run = AppRun()

    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) =
        run.compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun browseSearchDetailDeleteUndo() {
        LedgerSeed(run.app)
        run.start()
        run.compose.waitUntil(10_000) { shown("View all") }
        click("View all")
        run.compose.waitUntil(10_000) { shown("Taxi") && shown("Lunch") && shown("Salary") && shown("$52.50") }
        run.compose.onNodeWithTag("history.search").performTextInput("Tax")
        run.compose.waitUntil(10_000) { shown("1 transaction") && shown("$40.00") }
        click("Taxi")
        run.compose.waitUntil(10_000) { shown("Transaction details") }
        run.compose.onNodeWithContentDescription("Delete").performSemanticsAction(SemanticsActions.OnClick)
        click("Delete")
        run.compose.waitUntil(10_000) { shown("Transaction deleted") }
        click("Undo")
        run.compose.waitUntil(10_000) { !shown("Transaction deleted") && shown("Taxi") }
    }

    @Test
    fun budgetDetailLinkAndProLimit() {
        LedgerSeed(run.app)
        val draft = BudgetDraft("Monthly limit", BigDecimal("200"), "USD", BudgetPeriod.MONTHLY, BudgetStatus.ACTIVE, emptySet(),
            emptySet(), true, "UTC", false, 0.8, null, null, null)
        val id = runBlocking { run.app.budgetRepository.create(draft) }
        assertEquals(0, BigDecimal("52.50").compareTo(runBlocking { run.app.budgetRepository.loadBudget(id)!!.spent }))
        assertThrows(ProRequired::class.java) { runBlocking { run.app.budgetRepository.create(draft.copy(name = "Second")) } }
        run.start(Intent(Intent.ACTION_VIEW, Uri.parse("monaura://budget-detail?id=$id")).setClassName(run.app, MainActivity::class.java.name))
        run.compose.waitUntil(10_000) { shown("Monthly limit") && shown("$147.50") && shown("Taxi") }
    }
}
