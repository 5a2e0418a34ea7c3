/*
 * Exercises the transaction editor end to end under Robolectric on a fixed screen size. Tests type
 * on the editor's keypad, pick kinds, accounts, categories, tags, currency, date and note, then
 * read the results back through the repositories, mostly from account balances or the history
 * page. Waits are polled because saves and sheets settle asynchronously. The tree helper prints
 * the whole semantics tree when a block fails, to help locate the node that was not found.
 */
package com.pridavio.monaura.feature.transaction

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewGroup
import com.pridavio.monaura.core.database.AndroidCustomCurrencyRepository
import com.pridavio.monaura.core.designsystem.CurrencyArtworkImages
import com.pridavio.monaura.core.domain.CurrencyDenominationCatalog
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.domain.ProAccess
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.AccountDraft
import com.pridavio.monaura.core.domain.ManagedAccountType
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.core.domain.TransactionHistoryFilter
import java.io.File
import com.pridavio.monaura.core.model.CurrencyCode
import com.pridavio.monaura.core.model.Money
import com.pridavio.monaura.core.model.NewLedgerTransaction
import com.pridavio.monaura.core.model.TransactionKind
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TransactionEntryTest {
    @get:Rule
    val run = AppRun()

    /**
     * Polls until the text's presence equals present, so the same helper can also wait for a sheet
     * or screen to disappear.
     */
    private fun waitText(text: String, present: Boolean = true) = run.compose.waitUntil(10_000) {
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun openEditor() {
        run.compose.onNodeWithContentDescription("Add transaction").performClick()
        waitText("New transaction")
    }

    /**
     * Each key is a node tagged "transaction_key_" plus the key's label, including the full-width
     * "＋" and "＝" and "⌫".
     */
    private fun keys(vararg keys: String) = keys.forEach { run.compose.onNodeWithTag("transaction_key_$it").performClick() }

    /**
     * The save counts as done once the editor's title is gone; edits pass their own title because
     * the screen shows "Edit transaction" instead.
     */
    private fun save(title: String = "New transaction") {
        run.compose.onNodeWithTag("save_transaction").performClick()
        waitText(title, present = false)
    }

    private fun balance(name: String): BigDecimal = runBlocking {
        // Throws NoSuchElementException when no account has that name.
        run.app.accountRepository.loadManagement().accounts.first { it.name == name }.balance
    }

    @Test
    fun expenseOfAnExpressionInACategoryIsSavedToHome() {
        run.start()
        openEditor()
        keys("1", "2", "＋", "3", ".", "5", "＝")
        run.compose.onNodeWithText("Transportation").performClick()
        save()
        waitText("Transportation")
        // 12 ＋ 3.5 ＝ gives 15.5, and as an expense from Cash that is -15.5. stripTrailingZeros is
        // needed because BigDecimal equals is scale-sensitive, so -15.50 would not equal -15.5.
        assertEquals(BigDecimal("-15.5"), balance("Cash").stripTrailingZeros())
    }

    /**
     * Sends Robolectric's log to stdout before printing, so the semantics tree dump appears in the
     * test output. The failure is then rethrown with the label and the original cause.
     */
    private fun tree(what: String, block: () -> Unit) = try {
        block()
    } catch (e: Throwable) {
        org.robolectric.shadows.ShadowLog.stream = System.out
        run.compose.onAllNodes(isRoot()).printToLog("TREE", maxDepth = 99)
        throw AssertionError(what, e)
    }

    private fun bank(): String = runBlocking {
        // A second asset account that opens at 500, giving the transfer below a source other than
        // Cash.
        run.app.accountRepository.create(AccountDraft("Bank", ManagedAccountType.ASSET, "creditcard", "neutral", BigDecimal("500"), true, null, null, null, null, "USD"))
    }

    /**
     * The last match is taken as the entry in the open picker, since the same name can also appear
     * on the field behind it.
     */
    private fun last(text: String) = run.compose.onAllNodesWithText(text, useUnmergedTree = true).onLast()

    @Test
    fun incomeAndTransferMoveBalances() {
        bank()
        run.start()
        openEditor()
        run.compose.onNodeWithText("Income").performClick()
        keys("5", "0")
        save()
        // The test expects the 50 of income to land on Bank: 500 + 50 = 550. compareTo ignores
        // scale, unlike equals.
        run.compose.waitUntil(10_000) { balance("Bank").compareTo(BigDecimal("550")) == 0 }
        openEditor()
        run.compose.onNodeWithText("Transfer").performClick()
        tree("source") {
            waitText("No account")
            run.compose.onNodeWithText("No account").performClick()
            waitText("Bank")
            last("Bank").performClick()
            waitText("To account")
            run.compose.onNodeWithText("To account").performClick()
            waitText("Cash")
            last("Cash").performClick()
            keys("2", "0")
            save()
        }
        // Transferring 20 from Bank to Cash leaves Cash at 0 + 20 = 20 and Bank at 550 - 20 = 530.
        run.compose.waitUntil(10_000) { balance("Cash").compareTo(BigDecimal("20")) == 0 && balance("Bank").compareTo(BigDecimal("530")) == 0 }
    }

    private fun longPress(text: String) {
        run.compose.waitUntil(10_000) { run.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Sends the long-click action directly to the first match, which opens the row's menu with
        // Edit and Copy.
        run.compose.onAllNodesWithText(text, substring = true)[0].performSemanticsAction(SemanticsActions.OnLongClick)
    }

    @Test
    fun editAndCopyFromHistory() {
        runBlocking {
            val options = run.app.transactionEntryRepository.loadOptions(TransactionKind.EXPENSE)
            run.app.transactionEntryRepository.create(
                NewLedgerTransaction(
                    amount = Money.parse("12.50"), kind = TransactionKind.EXPENSE, currency = CurrencyCode.USD,
                    sourceAccountId = options.accounts.first().id, categoryId = options.categories.first().id,
                    aggregationTimeZoneIdentifier = "UTC", timestamp = Instant.now().minusSeconds(60), note = "Lunch",
                ),
            )
        }
        run.start()
        waitText("View all")
        run.compose.onNodeWithText("View all").performClick()
        longPress("Lunch")
        tree("edit") {
            waitText("Edit")
            run.compose.onNodeWithText("Edit").performClick()
            // The stored 12.50 is shown as "12.5", and waiting for it ensures the form has loaded
            // before any key is typed.
            run.compose.waitUntil(10_000) { run.compose.onAllNodes(hasTestTag("amount_input") and hasText("12.5"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            // Four backspaces clear the four characters of "12.5", then 8 is typed, so the edited
            // expense makes Cash -8.
            keys("⌫", "⌫", "⌫", "⌫", "8")
            save("Edit transaction")
        }
        tree("edited") { run.compose.waitUntil(10_000) { balance("Cash").compareTo(BigDecimal("-8")) == 0 } }
        longPress("Lunch")
        waitText("Copy")
        run.compose.onNodeWithText("Copy").performClick()
        // Copy prefills the edited amount of 8, and saving the copy adds a second -8 for a total
        // of -16.
        run.compose.waitUntil(10_000) { run.compose.onAllNodes(hasTestTag("amount_input") and hasText("8"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        save()
        run.compose.waitUntil(10_000) { balance("Cash").compareTo(BigDecimal("-16")) == 0 }
    }

    @Test
    @Config(qualifiers = "h891dp")
    fun typedAmountIsSaved() {
        run.start()
        openEditor()
        tree("typed") {
            run.compose.onNodeWithTag("amount_input", useUnmergedTree = true).performClick()
            waitText("Amount")
            // Types into the text field of the amount sheet instead of the keypad, so the typed
            // input path is the one saved.
            run.compose.onNode(hasSetTextAction()).performTextInput("7.25")
            run.compose.onNodeWithText("Done").performClick()
            waitText("Done", present = false)
        }
        save()
        run.compose.waitUntil(10_000) { balance("Cash").compareTo(BigDecimal("-7.25")) == 0 }
    }

    private fun openTags() {
        openEditor()
        run.compose.onNodeWithText("Tags").performClick()
        waitText("Search tags")
    }

    @Test
    @Config(qualifiers = "h891dp")
    fun tagCreatedInTheTagSheetIsSelected() {
        run.start()
        openTags()
        tree("tag") {
            // With no tags yet, the sheet still offers a new tag.
            waitText("New tag")
            run.compose.onNode(hasSetTextAction()).performTextInput("Trip")
            waitText("Trip")
            // After typing, the last "Trip" node is taken as the option that creates the tag, as
            // opposed to the search text itself.
            run.compose.onAllNodesWithText("Trip", useUnmergedTree = true).onLast().performClick()
            run.compose.waitUntil(10_000) { runBlocking { run.app.tagRepository.loadManagement() }.tags.any { it.name == "Trip" } }
            run.compose.onNodeWithContentDescription("Done").performClick()
            // The label counting selected tags confirms that the new tag was also selected, not
            // only stored.
            waitText("1 tags")
        }
    }

    @Test
    fun fourthTagOpensThePaywall() {
        // Three tags already exist, so asking for another must show the paywall instead of a
        // creation form.
        runBlocking { listOf("A", "B", "C").forEach { run.app.tagRepository.create(TagDraft(it, "#FF0000")) } }
        run.start()
        openTags()
        tree("paywall") {
            waitText("New tag")
            run.compose.onNodeWithText("New tag").performClick()
            run.compose.waitUntil(10_000) { run.compose.onAllNodesWithTag("paywall.page").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "h891dp")
    fun categoryMadeFromTheEditorShowsInItsStrip() {
        run.start()
        openEditor()
        tree("category") {
            run.compose.onNodeWithText("Manage categories").performClick()
            waitText("Food & Dining")
            run.compose.onNodeWithContentDescription("Add category").performClick()
            waitText("New category")
            // Matching on both a text action and "Name" picks the name field when the form has
            // more than one input.
            run.compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Pets")
            run.compose.onAllNodesWithText("Save").onLast().performClick()
            run.compose.waitUntil(10_000) { runBlocking { run.app.categoryRepository.loadManagement() }.categories.any { it.name == "Pets" } }
            // Going back from category management returns to the editor, whose category strip
            // should now include the new one.
            run.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            run.compose.waitUntil(10_000) {
                run.compose.onAllNodes(hasText("Pets") and hasAnyAncestor(hasTestTag("transaction_categories")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun excludedFromBudgetAndStatisticsIsSaved() {
        run.start()
        openEditor()
        keys("9")
        // The semantics click action is invoked directly, so it does not depend on where the
        // toggle sits on screen.
        run.compose.onNodeWithText("Exclude from budgets").performSemanticsAction(SemanticsActions.OnClick)
        run.compose.onNodeWithText("Exclude from statistics").performSemanticsAction(SemanticsActions.OnClick)
        waitText("Excluded from budgets")
        waitText("Excluded from statistics")
        save()
        run.compose.waitUntil(10_000) {
            // Reads the first history page with default filters and looks for an item carrying
            // both exclusion flags.
            runBlocking { run.app.transactionHistoryRepository.loadPage(TransactionHistoryFilter()) }.items
                .any { it.isExcludedFromBudget && it.isExcludedFromStatistics }
        }
    }

    @Test
    fun emptyAmountIsRefused() {
        run.start()
        openEditor()
        run.compose.onNodeWithTag("save_transaction").performClick()
        // With no digits typed, saving must show the error and write nothing, so Cash stays at
        // exactly zero.
        waitText("Enter a valid amount")
        assertEquals(0, balance("Cash").signum())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedImageIsAttached() {
        val file = File(run.app.cacheDir, "receipt.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        run.start()
        openEditor()
        run.compose.onNodeWithText("Images · 0/1").performClick()
        run.compose.onNodeWithText("Add images").performClick()
        run.compose.onNodeWithText("Choose from library").performClick()
        run.compose.waitForIdle()
        run.scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The library choice starts an activity for result, and the reply below returns the
            // prepared PNG's URI as if it had been picked.
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // listFiles returns null while the folder does not exist, and orEmpty turns that into zero
        // files while the poll keeps going.
        run.compose.waitUntil(10_000) { File(run.app.filesDir, "transaction_media").listFiles().orEmpty().size == 1 }
    }

    @Test
    fun draftSurvivesRecreation() {
        run.start()
        openEditor()
        keys("4", "2")
        // Recreating the activity between typing and saving checks that the 42 typed before is
        // kept, so the save gives -42.
        run.scenario.recreate()
        run.compose.waitForIdle()
        save()
        run.compose.waitUntil(10_000) { balance("Cash").compareTo(BigDecimal("-42")) == 0 }
    }

    @Test
    @Config(qualifiers = "h891dp")
    fun expenseInAnotherCurrencyWithDateTimeAndNoteIsStored() {
        run.start()
        // A manual EUR rate is set so that EUR can be chosen as the entry's currency.
        runBlocking { run.app.currencyRepository.setManualRate(CurrencyCode.EUR, BigDecimal("0.9")) }
        openEditor()
        keys("2", "0")
        run.compose.onNodeWithText("Transportation").performClick()
        tree("fields") {
            run.compose.onNodeWithText("$ USD").performSemanticsAction(SemanticsActions.OnClick)
            run.compose.waitUntil(10_000) { run.compose.onAllNodesWithContentDescription("EUR ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            run.compose.onNodeWithContentDescription("EUR ", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            waitText("€ EUR")
            val yesterday = LocalDate.now().minusDays(1)
            run.compose.onNodeWithText("Today").performSemanticsAction(SemanticsActions.OnClick)
            waitText("Date and time")
            run.compose.onNodeWithText("Yesterday").performSemanticsAction(SemanticsActions.OnClick)
            waitText("Hour")
            run.compose.onNode(hasSetTextAction() and hasText("Hour")).performTextReplacement("07")
            run.compose.onNode(hasSetTextAction() and hasText("Minute")).performTextReplacement("05")
            // The AM toggle appears only when the clock uses 12-hour format, so it is clicked only
            // when present, keeping 07 as morning.
            if (run.compose.onAllNodesWithText("AM").fetchSemanticsNodes().isNotEmpty()) run.compose.onNodeWithText("AM").performClick()
            run.compose.onNodeWithContentDescription("Done").performClick()
            waitText("Date and time", present = false)
            run.compose.onNodeWithText("Note").performSemanticsAction(SemanticsActions.OnClick)
            waitText("Add a note")
            run.compose.onNode(hasSetTextAction()).performTextInput("Airport taxi")
            run.compose.onNodeWithContentDescription("Done").performClick()
            waitText("Note added")
            save()
            // Yesterday at 07:05 in the device's zone is the instant the saved entry must carry.
            val stored = yesterday.atTime(7, 5).atZone(ZoneId.systemDefault()).toInstant()
            run.compose.waitUntil(10_000) {
                runBlocking { run.app.transactionHistoryRepository.loadPage(TransactionHistoryFilter()) }.items.any {
                    // The amount is checked at 20 in EUR, the currency chosen, not converted to
                    // USD.
                    it.note == "Airport taxi" && it.currencyCode == "EUR" && it.amount.compareTo(BigDecimal("20")) == 0 && it.timestamp == stored
                }
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun banknoteStackLoadsCustomNoteArt() {
        val note = CurrencyDenominationCatalog.forCurrency(CurrencyCode.USD).first()
        // The lambda grants pro access, letting custom note art be saved for the first USD
        // denomination.
        val art = AndroidCustomCurrencyRepository(run.app, ProAccess { true })
        // A solid red 200×120 PNG serves as the note's art.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(runBlocking { art.saveImage(note, png.toByteArray(), false) })
        run.start()
        var picture: Result<Bitmap>? = null
        run.scenario.onActivity { activity ->
            val view = ComposeView(activity).apply {
                // The composable reports its captured picture, or the failure, through the
                // callback into picture.
                setContent { EntryCashSnapshot(BigDecimal("100"), CurrencyCode.USD, EntryCashEffect.BANKNOTE_STACK, art) { picture = it } }
            }
            activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The picture is captured from its first draw; Robolectric draws only when asked.
        run.compose.waitUntil(20_000) {
            // Each poll draws the whole window into a throwaway bitmap, which triggers the first
            // draw the snapshot waits for.
            run.scenario.onActivity { val view = it.window.decorView; view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))) }
            picture != null
        }
        // The Result's text is the assertion message, so a failure shows its exception.
        assertTrue(picture.toString(), picture!!.isSuccess)
        // After loading, the art must be in the image cache under the key built from the note's id
        // and its stored file.
        assertNotNull(CurrencyArtworkImages.cached(CurrencyArtworkImages.key(note.id, File(art.imagePath(note)!!))))
    }
}
