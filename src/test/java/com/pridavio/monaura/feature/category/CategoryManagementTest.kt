/*
 * Tests category management through the UI: creating, editing, moving, archiving, unarchiving,
 * deleting and dragging categories. Every action is checked against the repository, not only
 * against the screen. `categories` reads the management data straight from the database on each
 * call, and `waitCategory` and `waitUntil` poll it until the change shows up. Buttons inside a row
 * are located by geometry: `rowAction` takes the vertical center of the row's text and picks the
 * icon whose bounds cover it. Every test enters through `openCategories`, which starts the app and
 * walks from the Me tab to the category list.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The narrow, tall screen keeps the whole category tree and the form on screen, so rows do not
 * scroll out from under the geometry lookups.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CategoryManagementTest {
    @get:Rule
    val run = AppRun()

    /**
     * The label names which wait timed out, which helps when a test fails.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = run.waitUntil(what, condition = condition)

    /**
     * Exact text match, unlike the substring lookups used elsewhere.
     */
    private fun waitText(text: String) = waitUntil(text) {
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Blocks on the repository and returns fresh data on each call, which makes it safe to poll
     * inside waits.
     */
    private fun categories() = runBlocking { run.app.categoryRepository.loadManagement() }

    /**
     * Searches active and archived categories together, so a category counts as present whatever
     * its state.
     */
    private fun waitCategory(what: String, test: (ManagedCategory) -> Boolean) = waitUntil(what) {
        categories().let { it.categories + it.archivedCategories }.any(test)
    }

    /** The button described [description] in the row that shows [row]. */
    private fun rowAction(row: String, description: String): SemanticsNodeInteraction {
        // Vertical center of the row's label. This assumes exactly one node shows this text.
        val y = run.compose.onNodeWithText(row, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
        val nodes = run.compose.onAllNodesWithContentDescription(description, useUnmergedTree = true)
        // Takes the first icon whose top-to-bottom range contains the row's center, which is the
        // icon on the same line as the label.
        val index = nodes.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        return nodes[index]
    }

    /**
     * Every test starts from this walk: Me tab, then the "Categories used" entry, then a wait
     * until the default "Food & Dining" row shows.
     */
    private fun openCategories() {
        run.start()
        run.compose.onNodeWithText("Me", useUnmergedTree = true).performClick()
        waitText("Categories used")
        run.compose.onNode(hasText("Categories used", substring = true)).performClick()
        waitText("Food & Dining")
    }

    @Test
    fun createEditMoveArchiveUnarchiveDelete() {
        openCategories()
        run.compose.onNodeWithContentDescription("Add category").performClick()
        waitText("New category")
        // The empty name field is matched through its "Name" label text.
        run.compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Coffee")
        run.compose.onNodeWithContentDescription("Blue").performClick()
        // Scrolling first matters because the emoji choice can lie below the visible part of the
        // form.
        run.compose.onNodeWithText("Emoji", useUnmergedTree = true).performScrollTo().performClick()
        run.compose.onNodeWithContentDescription("Type an emoji").performScrollTo().performTextInput("☕")
        // Found by system identifier rather than display name, so the parent check does not depend
        // on the label.
        val food = categories().categories.first { it.systemIdentifier == "expense.food" }
        // Picks the last selectable "Food & Dining", the one in the form's parent picker, which
        // makes Coffee a child of Food.
        run.compose.onAllNodes(hasText("Food & Dining") and isSelectable()).let { it[it.fetchSemanticsNodes().lastIndex] }.performScrollTo().performClick()
        run.compose.onNodeWithText("Save").performClick()
        waitCategory("created") { it.name == "Coffee" && it.parentId == food.id }
        val coffee = categories().categories.first { it.name == "Coffee" }
        // Uppercasing makes the colour check case-insensitive. The Blue swatch must save as
        // "#007AFF" and the typed emoji as the icon.
        assertEquals(listOf("#007AFF", "☕"), listOf(coffee.color.uppercase(), coffee.icon))

        // Children stay hidden until the parent row is expanded.
        rowAction("Food & Dining", "Expand").performClick()
        waitText("Coffee")
        run.compose.onNodeWithText("Coffee", useUnmergedTree = true).performClick()
        waitText("Edit category")
        run.compose.onNode(hasSetTextAction() and hasText("Coffee")).performTextReplacement("Coffee beans")
        run.compose.onNodeWithText("Save").performClick()
        waitCategory("renamed") { it.id == coffee.id && it.name == "Coffee beans" }

        run.compose.onNodeWithContentDescription("Reorder categories").performClick()
        waitText("Coffee beans")
        rowAction("Coffee beans", "Move up").performClick()
        waitUntil("moved") {
            // Coffee was the last child. After one move up it sits just before Snacks, so the
            // final two children read Coffee beans, Snacks.
            categories().children(food.id).map { it.name }.takeLast(2) == listOf("Coffee beans", "Snacks")
        }
        // Pressing the same button again leaves reorder mode, so the next tap on a row opens its
        // editor.
        run.compose.onNodeWithContentDescription("Reorder categories").performClick()

        run.compose.onNodeWithText("Coffee beans", useUnmergedTree = true).performClick()
        waitText("Edit category")
        run.compose.onNodeWithText("Archive").performScrollTo().performClick()
        waitUntil("archived") { categories().archivedCategories.any { it.id == coffee.id } }
        // Archived rows show the full parent path, which is the text `rowAction` uses to find the
        // row.
        waitText("Food & Dining > Coffee beans")
        rowAction("Food & Dining > Coffee beans", "Unarchive").performClick()
        waitUntil("unarchived") { categories().categories.any { it.id == coffee.id } }

        waitText("Coffee beans")
        rowAction("Coffee beans", "Delete").performClick()
        waitText("Delete category?")
        // Confirms in the dialog, which is only reachable after the row's Delete icon was pressed.
        run.compose.onNodeWithText("Delete").performClick()
        waitUntil("deleted") { categories().let { it.categories + it.archivedCategories }.none { it.id == coffee.id } }
    }

    @Test
    fun aCategoryDraggedInReorderModeKeepsItsPlace() {
        openCategories()
        run.compose.onNodeWithContentDescription("Reorder categories").performClick()
        // Drag handles exist only in reorder mode.
        val handles = run.compose.onAllNodesWithContentDescription("Drag to reorder")
        waitUntil("handles") { handles.fetchSemanticsNodes().size > 2 }
        // The distance between the first and third handle centers is two rows.
        val distance = handles.fetchSemanticsNodes().let { it[2].boundsInRoot.center.y - it[0].boundsInRoot.center.y }
        // Holding for a second before moving starts the long-press drag. The move is then split
        // into four steps so the list can follow it.
        handles[0].performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(4) { moveBy(Offset(0f, distance / 4)) }
            up()
        }
        // Dragging the first handle two rows down should leave Food, which is expected in the
        // first row, at index 2 among the top-level expense categories, and that order must be
        // saved.
        waitUntil("dropped") { categories().topLevel(ManagedCategoryType.EXPENSE).indexOfFirst { it.systemIdentifier == "expense.food" } == 2 }
    }

    @Test
    fun customImageWithoutProOpensPaywall() {
        openCategories()
        run.compose.onNodeWithContentDescription("Add category").performClick()
        waitText("New category")
        // Picking a custom image without Pro opens the paywall straight away.
        run.compose.onNodeWithText("Custom", useUnmergedTree = true).performClick()
        waitUntil("paywall") { run.compose.onAllNodesWithTag("paywall.page").fetchSemanticsNodes().isNotEmpty() }
    }
}
