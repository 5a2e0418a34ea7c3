/*
 * Finds the transaction timestamp in text read from a screenshot. extract first searches lines
 * with a known date label, each joined to the next line, and passes every date-shaped match to
 * parse. It scans the whole text only when no labelled line holds such a match. parse splits a
 * match into a date and a clock part, tries numeric, CJK and named-month forms, then applies the
 * AM/PM marker and the zone. Failures, ambiguous dates and times later than now give null.
 */
package com.pridavio.monaura.screenshot

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.util.Locale

object ScreenshotDates {
    private val labels = listOf(
        "交易时间", "交易時間", "支付时间", "付款时间", "完成时间",
        "transaction date", "transaction time", "payment date", "paid on",
        "date de paiement", "fecha de pago", "data de pagamento", "tanggal pembayaran",
        "取引日時", "決済日時", "결제 일시", "거래 일시"
    )
    private val dates = Regex("""(?:20\d{2}[-/.年]\d{1,2}[-/.月]\d{1,2}日?|20\d{2}년\s*\d{1,2}월\s*\d{1,2}일|\d{1,2}月\d{1,2}日|\d{1,2}[-/.]\d{1,2}[-/.]20\d{2}|\d{1,2}\s+(?:de\s+)?[\p{L}.]+\s+(?:de\s+)?20\d{2}|[\p{L}.]+\s+\d{1,2},?\s+20\d{2})(?:[T,\s]*(?:(?:午前|午後|오전|오후)\s*)?\d{1,2}:\d{2}(?::\d{2}(?:\.\d{1,9})?)?(?:\s*[AP]M)?(?:\s*(?:Z|[+-]\d{2}:?\d{2}|UTC|GMT))?)?""", RegexOption.IGNORE_CASE)
    /**
     * Groups are read by index in parse: 1 is the prefix marker, 2 hour, 3 minute, 4 second, 5
     * fraction, 6 AM/PM, 7 zone.
     */
    private val clock = Regex("""(?:(午前|午後|오전|오후)\s*)?(\d{1,2}):(\d{2})(?::(\d{2})(?:\.(\d{1,9}))?)?(?:\s*([AP]M))?(?:\s*(Z|[+-]\d{2}:?\d{2}|UTC|GMT))?""", RegexOption.IGNORE_CASE)

    fun extract(source: String, now: Instant): Instant? {
        // Joining words before a time become one space, so the date and the time form a single
        // dates match.
        val text = source.replace(Regex("""\s+(?:at|à|às|a las|pukul)\s+(?=\d{1,2}:)""", RegexOption.IGNORE_CASE), " ")
        val lines = text.lines()
        // A labelled line is joined with the following line, where the value often sits.
        val labeled = lines.mapIndexedNotNull { index, line ->
            if (labels.any { ScreenshotParser.contains(line, it) }) line + " " + lines.getOrElse(index + 1) { "" } else null
        }
        // The first match that parses is returned at once through a non-local return.
        labeled.forEach { candidate -> dates.findAll(candidate).forEach { result -> parse(result.value, now)?.let { return it } } }
        // A labelled date that failed to parse, for example a future one, stops the search instead
        // of falling back to unlabelled dates.
        if (labeled.any { dates.containsMatchIn(it) }) return null
        dates.findAll(text).forEach { result -> parse(result.value, now)?.let { return it } }
        return null
    }

    /**
     * Errors from LocalDate.of, require or ZoneOffset.of inside the block become null.
     */
    private fun parse(raw: String, now: Instant): Instant? = runCatching {
        val time = clock.find(raw)
        // For example, "2024-03-05T14:30" gives "2024-03-05".
        val datePart = raw.substring(0, time?.range?.first ?: raw.length).trim().trimEnd('T', ',').trim()
        val date = Regex("""^(20\d{2})[-/.年년]\s*(\d{1,2})[-/.月월]\s*(\d{1,2})[日일]?$""").matchEntire(datePart)
                ?.let { LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
            ?: Regex("""^(\d{1,2})月(\d{1,2})日$""").matchEntire(datePart)
                ?.let { LocalDate.of(now.atZone(ZoneId.systemDefault()).year, it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
            ?: Regex("""^(\d{1,2})[-/.](\d{1,2})[-/.](20\d{2})$""").matchEntire(datePart)
                ?.let {
                    // For example, 25/03/2024 gives 25 March, and 03/25/2024 gives 25 March as
                    // well.
                    val a = it.groupValues[1].toInt(); val b = it.groupValues[2].toInt()
                    // Day and month order is only known when one of the two exceeds 12.
                    if (a <= 12 && b <= 12) return@runCatching null
                    LocalDate.of(it.groupValues[3].toInt(), if (a > 12) b else a, if (a > 12) a else b)
                }
            ?: namedMonth(datePart)
            ?: return@runCatching null
        // Without a clock the time defaults to noon; with a marker, 12 AM becomes 0 and 12 PM
        // stays 12.
        var hour = time?.groupValues?.get(2)?.toInt() ?: 12
        val marker = (time?.groupValues?.get(1).orEmpty() + time?.groupValues?.get(6).orEmpty()).uppercase()
        if (marker.isNotEmpty()) { require(hour in 1..12); hour = hour % 12 + if (marker in listOf("PM", "午後", "오후")) 12 else 0 }
        val minute = time?.groupValues?.get(3)?.toInt() ?: 0
        // The fraction in group 5 is ignored.
        val second = time?.groupValues?.get(4)?.toIntOrNull() ?: 0
        val local = date.atTime(hour, minute, second)
        val zone = time?.groupValues?.get(7).orEmpty()
        // Without a zone, the system default zone is used.
        val instant = when (zone.uppercase()) { "" -> local.atZone(ZoneId.systemDefault()).toInstant(); "Z", "UTC", "GMT" -> local.toInstant(ZoneOffset.UTC); else -> local.toInstant(ZoneOffset.of(zone)) }
        if (instant.isAfter(now)) null else instant
    }.getOrNull()

    /**
     * Each locale and pattern is tried in turn with STRICT resolution, which needs uuuu rather
     * than yyyy; the first success wins.
     */
    private fun namedMonth(text: String): LocalDate? {
        listOf("en", "fr", "es", "pt-BR", "id").forEach { lang ->
            listOf("d MMM uuuu", "d MMMM uuuu", "MMM d, uuuu", "MMMM d, uuuu", "MMM d uuuu", "MMMM d uuuu", "d 'de' MMMM 'de' uuuu").forEach { pattern ->
                runCatching {
                    DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.forLanguageTag(lang))
                        .withResolverStyle(ResolverStyle.STRICT).let { LocalDate.parse(text, it) }
                }.getOrNull()?.let { return it }
            }
        }
        return null
    }
}
