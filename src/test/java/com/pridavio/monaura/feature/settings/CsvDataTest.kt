/*
 * Tests CSV import, template saving and export, both through the settings page UI and through
 * csvRepository directly. UI tests open the page with openCsv, find entries by scrolling its list,
 * and answer the system document picker by returning a file: URI to the pending
 * activity-for-result. The last test calls importCsv and exportCsv with different CsvImportRules
 * to check rollback, per-row errors and reading an export back.
 */
package com.pridavio.monaura.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import com.pridavio.monaura.AppRun
import com.pridavio.monaura.core.domain.CsvCodec
import com.pridavio.monaura.core.domain.CsvDataException
import com.pridavio.monaura.core.domain.CsvImportResult
import com.pridavio.monaura.core.domain.CsvImportRules
import com.pridavio.monaura.core.domain.CsvProblem
import com.pridavio.monaura.core.domain.CsvRowError
import java.io.StringWriter
import com.pridavio.monaura.feature.history.LedgerSeed
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class CsvDataTest {
    @get:Rule
    val run = AppRun()

    /**
     * useUnmergedTree finds text inside merged nodes, and substring matches part of a longer
     * label.
     */
    private fun shown(text: String) =
        run.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the CSV page's list holds [text], scrolled into view. */
    private fun waitFor(text: String) = run.compose.waitUntil(10_000) {
        // performScrollToNode throws while the list or a matching item is missing. runCatching
        // turns that into a retry until the 10-second limit.
        runCatching { run.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Scrolls the CSV page to [text] and clicks it. */
    private fun click(text: String) {
        waitFor(text)
        // When several nodes carry the text, such as a title and a button, the last one is
        // clicked.
        run.compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().performClick()
    }

    /** Answers the document picker with a file: URI of [file] (writes go through a registered stream). */
    private fun answerPicker(file: File) {
        val uri = Uri.fromFile(file)
        // Writes to this URI go to the file, so content saved through the picker's URI can be read
        // back from disk.
        shadowOf(run.app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        var started: ShadowActivity.IntentForResult? = null
        // Polls until the page has launched the picker for a result.
        run.compose.waitUntil(10_000) {
            run.scenario.onActivity { started = shadowOf(it).nextStartedActivityForResult }
            started != null
        }
        run.scenario.onActivity { shadowOf(it).receiveResult(started!!.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun openCsv() {
        run.start()
        run.openSettings()
        run.compose.waitUntil(5_000) { shown("Import CSV") }
        // Scrolls the settings entry into view before clicking.
        run.compose.onAllNodesWithText("Import CSV", useUnmergedTree = true).onLast().performScrollTo().performClick()
        run.compose.waitUntil(5_000) { shown("Choose a CSV file") }
    }

    @Test
    fun handWrittenCsvImportsGoodRowsAndReportsBadOne() {
        val before = runBlocking { run.app.csvRepository.count() }
        val csv = File(run.app.filesDir, "hand.csv")
        csv.writeText(
            "Date,Type,Amount,Currency,Account,Category,Subcategory,Note\n" +
                "2026-01-05,expense,12.50,USD,Cash,Food,,Lunch\n" +
                "2026-01-06 09:30,income,100,USD,Wallet,Salary,,Pay\n" +
                "2026-01-07,expense,abc,USD,Cash,Food,,Broken\n",
        )
        openCsv()
        click("Choose a CSV file")
        answerPicker(csv)
        // The preview counts the three data rows before anything is imported.
        waitFor("Rows: 3")
        click("Import CSV")
        // Row numbers count the header as row 1, so the third data row, whose amount is "abc", is
        // row 4.
        waitFor("Row 4: Invalid amount")
        waitFor("Skipped")
        run.compose.onNode(hasText("2") and hasText("Imported")).assertExists()
        run.compose.onNode(hasText("1") and hasText("Skipped")).assertExists()
        run.compose.onNode(hasText("1") and hasText("Errors")).assertExists()
        waitFor("Wallet")
        // Only the two valid rows add transactions.
        assertEquals(before + 2, runBlocking { run.app.csvRepository.count() })
    }

    @Test
    fun templateSavesAndExportSharesTransactions() {
        val seed = LedgerSeed(run.app)
        // A deleted entry is neither exported nor counted.
        runBlocking { run.app.transactionHistoryRepository.setDeleted(seed.taxi, true) }
        val template = File(run.app.filesDir, "template.csv")
        openCsv()
        click("Save a template")
        answerPicker(template)
        run.compose.waitUntil(10_000) { template.length() > 0 }
        // The saved file must match CsvCodec.template("en") exactly.
        assertEquals(CsvCodec.template("en"), template.readText())

        // The page takes clicks again once the template's operation has ended.
        waitFor("Export")
        // Waits until Export is enabled, so the click is not lost while the template operation is
        // still running.
        run.compose.waitUntil(10_000) { run.compose.onAllNodes(hasText("Export") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Export")
        var shared: Intent? = null
        run.compose.waitUntil(10_000) {
            // The template's picker intent comes first.
            run.scenario.onActivity { shared = shadowOf(it).nextStartedActivity }
            shared?.action == Intent.ACTION_CHOOSER
        }
        // Uses the typed getParcelableExtra overload, unlike the deprecated one-argument form.
        val send = shared!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file the provider names.
        assertEquals("${run.app.packageName}.fileprovider", stream.authority)
        assertTrue(stream.path!!.startsWith("/cache/csv_exports/Monaura_"))
        // The URI path under /cache/ maps onto the app's cacheDir.
        val text = File(run.app.cacheDir, stream.path!!.removePrefix("/cache/")).readText()
        val lines = text.trim().lines()
        assertEquals(CsvCodec.headers.joinToString(","), lines[0])
        // One line per counted transaction plus the header. The deleted taxi is in neither.
        assertEquals(runBlocking { run.app.csvRepository.count() }, lines.size - 1)
        // The note is quoted, and the quoted amount starts with 12.5.
        assertTrue(lines.any { it.contains("\"Lunch\"") && it.contains("\"12.5") })
    }

    @Test
    fun importRulesRollBackOrRefuseAndExportReadsBack() = runBlocking {
        val repository = run.app.csvRepository
        val before = repository.count()
        val document = CsvCodec.parse(
            "Date,Type,Amount,Currency,Account,Category,Subcategory,Note\n" +
                "2026-01-05,expense,\"1,234.50\",USD,Wallet,Hobby,Books,A\n" +
                "2026-01-06,expense,3,USD,Nowhere,Hobby,,B\n",
        )
        // Rows 2 and 3 are inserted before row 4 fails; the whole import rolls back.
        val broken = document.copy(rows = document.rows + document.rows[0].copy(number = 4, fields = document.rows[0].fields + ("amount" to "x")))
        // assertThrows takes a plain lambda, so the suspend call is wrapped in runBlocking.
        val error = assertThrows(CsvDataException::class.java) {
            runBlocking { repository.importCsv(broken, CsvImportRules(skipInvalidRows = false)) { _, _ -> } }
        }
        // The problem and the failing row are compared as a pair.
        assertEquals(CsvProblem.AMOUNT to 4, error.problem to error.row)
        // An unchanged count shows that rows 2 and 3 were rolled back.
        assertEquals(before, repository.count())
        // With missing accounts not created, both rows fail on their accounts, Wallet and Nowhere.
        // The errors are reported, not thrown, and nothing is written.
        val result = repository.importCsv(document, CsvImportRules(createMissingAccounts = false)) { _, _ -> }
        assertEquals(listOf(CsvRowError(2, CsvProblem.ACCOUNT), CsvRowError(3, CsvProblem.ACCOUNT)), result.errors)
        val created = repository.importCsv(document, CsvImportRules()) { _, _ -> }
        // With the default rules, the import creates both accounts, the Hobby category and the
        // Hobby > Books subcategory.
        assertEquals(CsvImportResult(2, 2, emptyList(), listOf("Wallet", "Nowhere"), listOf("Hobby"), listOf("Hobby > Books")), created)
        val exported = StringWriter().also { repository.exportCsv(it) }.toString()
        // Keeps the Hobby rows and sorts them by note, so row A comes before row B.
        val back = CsvCodec.parse(exported).rows.filter { it["category"] == "Hobby" }.sortedBy { it["note"] }
        // "1,234.50" reads back as 1234.5 once trailing zeros are stripped. Row B's blank
        // subcategory comes back as an empty string.
        assertEquals(listOf("1234.5" to "Books", "3" to ""), back.map { it["amount"].toBigDecimal().stripTrailingZeros().toPlainString() to it["subcategory"] })
    }
}
