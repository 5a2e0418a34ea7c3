/*
 * Checks CsvCodec end to end: decode must return the same text from each byte form given, parse
 * splits text into rows numbered by file line and keyed by header name, and every language's
 * template parses back to the same two rows. Failing input is checked through CsvDataException,
 * whose problem kind and row the helper pairs for one comparison.
 */
package com.pridavio.monaura.feature.settings

import com.pridavio.monaura.core.domain.AppLanguages
import com.pridavio.monaura.core.domain.CsvCodec
import com.pridavio.monaura.core.domain.CsvDataException
import com.pridavio.monaura.core.domain.CsvProblem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CsvRulesTest {
    /**
     * Pairing the problem with its row lets one assertEquals check both; the row is null for
     * whole-file problems such as a bad header.
     */
    private fun problem(text: String) = assertThrows(CsvDataException::class.java) { CsvCodec.parse(text) }.let { it.problem to it.row }

    @Test
    fun everyTemplateParsesBackAsOneIncomeAndOneExpense() {
        for (language in AppLanguages.supported) {
            val document = CsvCodec.parse(CsvCodec.template(language))
            // The language is the failure message, so a broken template is named in the report.
            assertEquals(language, listOf("income", "expense"), document.rows.map { it["type"] })
            assertEquals(language, listOf("100.00", "50.00"), document.rows.map { it["amount"] })
        }
    }

    @Test
    fun decodeFindsCharsetAndParseKeepsQuotedFields() {
        // The note holds a comma, doubled quotes and a line break inside quotes, and the second
        // record has non-ASCII text, so each encoding below must carry it intact.
        val text = "Date,Type,Amount,Note\n2026-01-05,Expense,1,\"a, \"\"b\"\"\nc\"\n2026-01-06,income,2,日期\n"
        assertEquals(text, CsvCodec.decode(byteArrayOf(0xef.toByte(), 0xbb.toByte(), 0xbf.toByte()) + text.toByteArray()))
        assertEquals(text, CsvCodec.decode(text.toByteArray(charset("GB18030"))))
        assertEquals(text, CsvCodec.decode(byteArrayOf(0xff.toByte(), 0xfe.toByte()) + text.toByteArray(Charsets.UTF_16LE)))
        val rows = CsvCodec.parse(text).rows
        assertEquals("a, \"b\"\nc", rows[0]["note"])
        // "Expense" in the file comes back lowercased, and the key "note" matches the header
        // "Note".
        assertEquals("expense", rows[0]["type"])
        // The quoted line break moves the next record to line 4.
        assertEquals(listOf(2, 4), rows.map { it.number })
        // A record with fewer fields than the header is kept and flagged malformed instead of
        // being thrown.
        assertTrue(CsvCodec.parse("Date,Type,Amount\n2026-01-05,expense\n").rows[0].malformed)
    }

    @Test
    fun badFilesReportTheirProblem() {
        // A header followed only by blank lines counts as empty.
        assertEquals(CsvProblem.EMPTY to null, problem("Date,Type,Amount\n\n"))
        // An unknown column such as "Price" in place of "Amount" fails as HEADER.
        assertEquals(CsvProblem.HEADER to null, problem("Date,Type,Price\n2026-01-05,expense,1\n"))
        // A repeated column name is also a HEADER problem.
        assertEquals(CsvProblem.HEADER to null, problem("Date,Type,Amount,Date\n2026-01-05,expense,1,x\n"))
        // A quote inside an unquoted field fails on the line where it sits.
        assertEquals(CsvProblem.FORMAT to 2, problem("Date,Type,Amount\n2026-01-05,ex\"pense,1\n"))
        assertEquals(CsvProblem.FORMAT to 3, problem("Date,Type,Amount\n2026-01-05,expense,1\n\"open,x\n"))
    }
}
