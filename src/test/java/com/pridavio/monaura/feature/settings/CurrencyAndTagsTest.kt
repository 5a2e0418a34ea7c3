/*
 * Covers exchange rates and tags, both through the settings screens and through the repositories
 * directly. The refresh test points the app at a local RatesServer with a system property before
 * starting it, walks Settings → Personalization → Currencies, and reads the stored snapshot after
 * a refresh. It then closes the server and expects the failure message. The other tests call
 * currencyRepository and tagRepository without any UI, or drive the Tags page, where each step
 * waits for text before the next tap.
 */
package com.pridavio.monaura.feature.settings

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.ProRequired
import com.pridavio.monaura.core.domain.TagDraft
import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import stubs.RatesServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyAndTagsTest {
    @get:Rule
    val run = AppRun()

    /**
     * Substring matching lets messages such as "Rates updated from" match, whatever text follows
     * them.
     */
    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun refreshStoresStubRatesAndReportsClosedServer() {
        // The stand-in's own table lacks most of the app's currencies (a refresh needs them all): serve a full one.
        val rates = CurrencyCode.entries.joinToString(",") { "\"${it.name}\": \"${if (it == CurrencyCode.USD) "1.0842" else "2"}\"" }
        val server = RatesServer("""{"date": "${java.time.LocalDate.now()}", "base": "EUR", "rates": {$rates, "EUR": "1"}}""")
        // Set before run.start(), so the refresh below reaches this server.
        System.setProperty("monaura.rates.url", server.url)
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Personalization") }
        // [0] takes the first match; performScrollTo brings it on screen before the click.
        run.compose.onAllNodesWithText("Personalization", useUnmergedTree = true)[0].performScrollTo().performClick()
        run.compose.waitUntil(5_000) { shown("Currencies") }
        run.compose.onAllNodesWithText("Currencies", useUnmergedTree = true)[0].performScrollTo().performClick()
        run.compose.waitUntil(5_000) { shown("Refresh rates") }
        run.compose.onNodeWithText("Refresh rates", useUnmergedTree = true).performClick()
        // Gets a longer wait than navigation, because the refresh goes through an HTTP request.
        run.compose.waitUntil(10_000) { shown("Rates updated from") }
        val snapshot = run.app.currencyRepository.load()
        // The stub's table is per EUR; a USD base stores 1.0842 USD per EUR.
        assertEquals(CurrencyCode.USD, snapshot.baseCurrency)
        // The stored rate is rounded to five significant digits, and compareTo ignores scale, so
        // 1.0842 and 1.08420 both pass.
        assertEquals(0, BigDecimal("1.0842").compareTo(snapshot.rate(CurrencyCode.EUR)!!.round(java.math.MathContext(5))))
        // With the server closed, the same button must now show the failure text.
        server.close()
        run.compose.onNodeWithText("Refresh rates", useUnmergedTree = true).performClick()
        run.compose.waitUntil(10_000) { shown("Couldn't update currencies") }
    }

    @Test
    fun baseCurrencyChangeAndManualRateConvert() {
        // Works on the repository alone; the app is never started.
        val repository = run.app.currencyRepository
        // A base change needs the new base's rate first.
        repository.setManualRate(CurrencyCode.EUR, BigDecimal("1.1"))
        repository.setBaseCurrency(CurrencyCode.EUR)
        // With EUR as the base and USD set to 0.5, the test expects 10 USD to convert to 5.
        val snapshot = repository.setManualRate(CurrencyCode.USD, BigDecimal("0.5"))
        assertEquals(CurrencyCode.EUR, snapshot.baseCurrency)
        assertEquals(0, BigDecimal("5").compareTo(snapshot.convert(BigDecimal("10"), "USD")))
    }

    @Test
    fun tagsCreatedRenamedAndDeletedOnTheirPage() {
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Money images") }
        // "Tags" appears more than once on the hub; onLast picks the row.
        run.compose.onAllNodesWithText("Tags", useUnmergedTree = true).onLast().performScrollTo().performClick()
        run.compose.waitUntil(5_000) { shown("No tags yet") }
        run.compose.onNodeWithContentDescription("New tag").performClick()
        run.compose.waitUntil(5_000) { shown("Name") }
        run.compose.onNodeWithText("Name").performTextInput("Food")
        run.compose.onNodeWithText("Save").performClick()
        // Waits for the dialog to close and for the counter to read 1/3; test 156 shows three tags
        // are allowed without Pro.
        run.compose.waitUntil(5_000) { shown("Food") && !shown("Name") && shown("1/3") }
        run.compose.onNodeWithText("Food").performClick()
        run.compose.waitUntil(5_000) { shown("Edit tag") }
        // The edit dialog's field holds the current name, so the field is found by "Food".
        run.compose.onNodeWithText("Food").performTextReplacement("Meals")
        run.compose.onNodeWithText("Save").performClick()
        run.compose.waitUntil(5_000) { shown("Meals") && !shown("Edit tag") }
        assertEquals(listOf("Meals"), runBlocking { run.app.tagRepository.loadManagement() }.tags.map { it.name })
        run.compose.onNodeWithText("Meals").performClick()
        run.compose.waitUntil(5_000) { shown("Edit tag") }
        run.compose.onNodeWithText("Delete").performClick()
        run.compose.waitUntil(5_000) { shown("Delete this tag? It will be removed from all transactions.") }
        // Two "Delete" nodes now exist; only the one inside the dialog confirms.
        run.compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        run.compose.waitUntil(5_000) { shown("No tags yet") }
    }

    @Test
    fun tagsCreateRenameDeleteAndFourthNeedsPro() = runBlocking {
        val tags = run.app.tagRepository
        // create returns the handle that update and delete take.
        val first = tags.create(TagDraft("Food", "#FF0000"))
        tags.create(TagDraft("Trip", "#00FF00"))
        tags.update(first, TagDraft("Meals", "#0000FF"))
        // The rename keeps Meals ahead of Trip.
        assertEquals(listOf("Meals", "Trip"), tags.loadManagement().tags.map { it.name })
        tags.delete(first)
        assertEquals(listOf("Trip"), tags.loadManagement().tags.map { it.name })
        // After the delete, Trip, Home and Work make three tags, so the freed slot is used and the
        // next create must fail.
        tags.create(TagDraft("Home", "#111111"))
        tags.create(TagDraft("Work", "#222222"))
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
        assertThrows(ProRequired::class.java) { runBlocking { tags.create(TagDraft("Fourth", "#333333")) } }
        // Makes the runBlocking block yield Unit, so the test method returns Unit as JUnit needs.
        Unit
    }
}
