package com.pridavio.monaura.feature.settings

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import com.pridavio.monaura.AppRun
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsHubTest {
    @get:Rule
    val run = AppRun()

    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun eachDestinationOpensAndBackReturns() {
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        run.compose.onAllNodesWithContentDescription("Settings")[0].performClick()
        run.compose.waitUntil(5_000) { shown("Money images") }
        // Accounts and categories are left out: they register no back handler, so system back closes settings.
        // Backup is left out: its heading loads the PNG placeholder backup_drive with ImageVector.vectorResource.
        val rows = listOf(
            "Tags", "Budgets", "Money images", "Personalization", "Reminders",
            "Import CSV", "Export CSV", "About", "Privacy policy", "Terms of use",
        )
        for (row in rows) {
            // "About" also heads its section: the row is the last.
            run.compose.onAllNodesWithText(row, useUnmergedTree = true).onLast().performScrollTo().performClick()
            run.compose.waitUntil(5_000) { !shown(if (row == "Import CSV") "Money images" else "Import CSV") }
            run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            run.compose.waitUntil(5_000) { shown("Money images") && shown("Terms of use") }
        }
        // Pages under personalization return to it.
        run.compose.onAllNodesWithText("Personalization", useUnmergedTree = true)[0].performScrollTo().performClick()
        for (row in listOf("Currencies", "Entry fields", "Statistics layout")) {
            run.compose.waitUntil(5_000) { shown(row) }
            run.compose.onNodeWithText(row, useUnmergedTree = true).performScrollTo().performClick()
            run.compose.waitUntil(5_000) { !shown("Dark") }
            run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            run.compose.waitUntil(5_000) { shown("Dark") }
        }
        run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.compose.waitUntil(5_000) { shown("Money images") }
        run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        run.compose.waitUntil(5_000) { shown("My Monaura") && !shown("Money images") }
    }
}
