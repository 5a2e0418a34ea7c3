/*
 * Turns uploaded CSV bytes into a CsvDocument and writes CSV text for templates and export. decode
 * picks a charset from a byte order mark or tries fallbacks in turn. parse then walks the text one
 * character at a time, splitting quoted fields and records. It maps localized header labels to
 * column keys and localized type words to income or expense. Size limits and bad input end in a
 * CsvDataException carrying a CsvProblem and, for format errors, a line number
 */
package com.pridavio.monaura.core.domain

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object CsvCodec {
    const val MAX_BYTES = 20 * 1024 * 1024
    const val MAX_ROWS = 100_000
    val headers = listOf("Date", "Type", "Amount", "Currency", "Account", "Category", "Subcategory", "Note")
    /**
     * Keys are trimmed, lowercased labels from every language, each mapped to the column at the
     * same position; a label shared by two languages keeps the later column
     */
    private val headerAliases = CsvTemplateCatalog.localizations.values
        .flatMap { terms -> terms.headers.zip(CsvTemplateCatalog.columns) }
        .associate { (label, column) -> label.normalized() to column }
    /**
     * Only the first income and expense term of each language is mapped, since that term fills the
     * Type cell of the template rows
     */
    private val typeAliases = CsvTemplateCatalog.localizations.values
        .flatMap { terms -> listOf(
            terms.income.first().normalized() to "income",
            terms.expense.first().normalized() to "expense"
        ) }
        .toMap()

    fun template(language: String = "en"): String {
        val terms = CsvTemplateCatalog.localizations.getValue(AppLanguages.resolve(language))
        return listOf(
            terms.headers,
            listOf("2026-01-01 09:00:00") + terms.income,
            listOf("2026-01-01 12:00:00") + terms.expense
        ).joinToString("\n", postfix = "\n") { row -> row.joinToString(",") }
    }

    /**
     * Each value is quoted with inner quotes doubled, so a"b becomes "a""b" and commas or line
     * breaks survive parse
     */
    fun record(values: List<String>): String =
        values.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" } + "\n"

    fun decode(bytes: ByteArray): String {
        if (bytes.size > MAX_BYTES) throw CsvDataException(CsvProblem.TOO_LARGE)
        // Detect a byte order mark and skip it when decoding
        val prefix = bytes.take(4).map { it.toInt() and 0xff }
        // Four-byte marks are tested first because the UTF-32LE mark starts with the UTF-16LE pair
        val charset = when {
            prefix == listOf(0x00, 0x00, 0xfe, 0xff) -> "UTF-32BE" to 4
            prefix == listOf(0xff, 0xfe, 0x00, 0x00) -> "UTF-32LE" to 4
            prefix.take(3) == listOf(0xef, 0xbb, 0xbf) -> "UTF-8" to 3
            prefix.take(2) == listOf(0xfe, 0xff) -> "UTF-16BE" to 2
            prefix.take(2) == listOf(0xff, 0xfe) -> "UTF-16LE" to 2
            else -> null
        }
        if (charset != null) {
            return try {
                decodeWith(bytes, charset.first, charset.second)
            } catch (_: Exception) {
                throw CsvDataException(CsvProblem.READ)
            }
        }
        // Without a mark the first charset that decodes strictly wins, so valid UTF-8 is never
        // read as a legacy encoding
        return listOf("UTF-8", "GB18030", "windows-1252")
            .firstNotNullOfOrNull { runCatching { decodeWith(bytes, it) }.getOrNull() }
            ?: throw CsvDataException(CsvProblem.READ)
    }

    /**
     * REPORT makes bad bytes throw rather than be replaced, which lets decode move on to the next
     * charset
     */
    private fun decodeWith(bytes: ByteArray, charsetName: String, offset: Int = 0): String =
        Charset.forName(charsetName).newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, offset, bytes.size - offset))
            .toString()

    fun parse(content: String): CsvDocument {
        val rows = mutableListOf<Pair<Int, List<String>>>()
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var inQuotes = false
        var line = 1
        // Set to the line a record starts on, so errors in multi-line quoted fields point at that
        // start
        var recordLine = 1
        var index = if (content.startsWith('\uFEFF')) 1 else 0
        fun endField() {
            fields += field.toString()
            field.setLength(0)
            quoted = false
        }
        fun endRecord() {
            endField()
            // Lines whose fields are all blank, such as ,, are skipped
            if (fields.any { it.isNotBlank() }) rows += recordLine to fields.toList()
            fields.clear()
            // One extra row is allowed for the header
            if (rows.size > MAX_ROWS + 1) throw CsvDataException(CsvProblem.TOO_LARGE)
        }
        while (index < content.length) {
            val char = content[index]
            if (inQuotes) {
                when {
                    char == '"' && content.getOrNull(index + 1) == '"' -> {
                        field.append('"')
                        index++
                    }
                    char == '"' -> { inQuotes = false; quoted = true }
                    else -> {
                        field.append(char)
                        if (char == '\n' || char == '\r') {
                            // A CRLF inside quotes advances line only once
                            if (char != '\n' || content.getOrNull(index - 1) != '\r') line += 1
                        }
                    }
                }
            } else when (char) {
                '"' -> {
                    // A quote may only open an empty field, so x"y fails
                    if (field.isNotEmpty() || quoted) throw CsvDataException(CsvProblem.FORMAT, line)
                    inQuotes = true
                }
                ',' -> endField()
                '\n', '\r' -> {
                    endRecord()
                    if (char == '\r' && content.getOrNull(index + 1) == '\n') index++
                    line += 1
                    recordLine = line
                }
                else -> {
                    // After a closing quote only whitespace may follow, and it is dropped: "a" ,
                    // passes but "a"x fails
                    if (quoted && !char.isWhitespace()) throw CsvDataException(CsvProblem.FORMAT, line)
                    if (!quoted) field.append(char)
                }
            }
            index++
        }
        if (inQuotes) throw CsvDataException(CsvProblem.FORMAT, recordLine)
        // Flushes a last record that has no trailing line break
        if (fields.isNotEmpty() || field.isNotEmpty() || quoted) endRecord()
        // A header plus at least one data row is required
        if (rows.size < 2) throw CsvDataException(CsvProblem.EMPTY)
        val header = rows.first().second.map { label ->
            headerAliases[label.normalized()] ?: throw CsvDataException(CsvProblem.HEADER)
        }
        if (header.toSet().size != header.size ||
            !header.containsAll(listOf("date", "type", "amount"))
        ) throw CsvDataException(CsvProblem.HEADER)
        return CsvDocument(
            headers = header,
            rows = rows.drop(1).map { (number, values) ->
                val mapped = header.zip(values).toMap().toMutableMap()
                // Unknown type words are kept as written
                mapped["type"]?.let { type -> mapped["type"] = typeAliases[type.normalized()] ?: type }
                CsvRow(number, mapped, values.size != header.size)
            }
        )
    }

    private fun String.normalized(): String = trim().lowercase()
}
