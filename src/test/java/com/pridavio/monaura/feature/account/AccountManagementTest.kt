package com.pridavio.monaura.feature.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToLog
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.ManagedAccountType
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountManagementTest {
    @get:Rule
    val run = AppRun()

    private fun waitUntil(what: String, condition: () -> Boolean) = try {
        run.compose.waitUntil(5_000, condition)
    } catch (e: Throwable) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        run.compose.onAllNodes(isRoot()).printToLog("TREE", maxDepth = 99)
        throw AssertionError("waiting for $what", e)
    }

    private fun waitText(text: String, substring: Boolean = false) = waitUntil(text) {
        run.compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun accounts() = runBlocking { run.app.accountRepository.loadManagement() }

    private fun openAccounts() {
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        waitText("Active accounts")
        run.compose.onNode(hasText("Active accounts", substring = true)).performClick()
        waitUntil("accounts") { run.compose.onAllNodesWithContentDescription("Add account").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun draft(name: String, balance: BigDecimal = BigDecimal.TEN) = AccountDraft(
        name, ManagedAccountType.ASSET, "creditcard", "#007AFF", balance, true, null, null, null, null, "CNY",
    )

    @Test
    fun sixthAccountWithoutProOpensPaywallAndDeleteRemovesOne() {
        runBlocking { listOf("A1", "A2", "A3").forEach { run.app.accountRepository.create(draft(it)) }
            run.app.accountRepository.create(draft("A4", BigDecimal.ZERO)) }
        openAccounts()
        waitText("A4")
        run.compose.onNodeWithText("A4", useUnmergedTree = true).performClick()
        waitText("Delete")
        run.compose.onNodeWithText("Delete").performClick()
        waitText("Delete this account?")
        run.compose.onAllNodesWithText("Delete").let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        waitUntil("deleted") { accounts().accounts.none { it.name == "A4" } }
        runBlocking { run.app.accountRepository.create(draft("A5")) }
        run.compose.onNodeWithContentDescription("Add account").performClick()
        waitText("New account")
        run.compose.onNode(hasSetTextAction() and hasText("Account name")).performTextInput("Sixth")
        run.compose.onNodeWithText("Save").performClick()
        waitUntil("paywall") { run.compose.onAllNodesWithTag("paywall.page").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(5, accounts().accounts.size)
    }
}
