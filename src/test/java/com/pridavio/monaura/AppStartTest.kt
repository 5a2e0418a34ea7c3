package com.pridavio.monaura

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val run = AppRun()

    @Test
    fun startShowsHomeOverSeededLedger() {
        run.start()
        run.compose.waitUntil(5_000) { run.compose.onAllNodesWithText("Net worth").fetchSemanticsNodes().isNotEmpty() }
        run.compose.onAllNodesWithText("Net worth")[0].assertExists()
        // A new database is seeded with one cash account.
        run.compose.onNodeWithText("Cash", useUnmergedTree = true).assertExists()
    }
}
