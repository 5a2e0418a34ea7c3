/*
 * Supports transaction form fields: dates travel to and from a date picker as UTC-midnight epoch
 * millis, are rejoined with an hour and minute in the caller's zone, and notes are measured and
 * truncated by grapheme cluster.
 */
package com.pridavio.monaura.core.designsystem.fields

import android.icu.text.BreakIterator
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

private const val MaxTransactionNoteCharacters = 100

/**
 * Encodes at UTC midnight, so the same calendar day decodes back whatever the device zone.
 */
internal fun transactionDatePickerMillis(date: LocalDate): Long = date
    .atStartOfDay(ZoneOffset.UTC)
    .toInstant()
    .toEpochMilli()

/**
 * Reads the day back in UTC to match transactionDatePickerMillis, then applies hour and minute in
 * zone; a DST-gap time is shifted forward by ZonedDateTime.
 */
internal fun transactionDateTime(
    dateMillis: Long,
    hour: Int,
    minute: Int,
    zone: ZoneId
): Instant = Instant.ofEpochMilli(dateMillis)
    .atZone(ZoneOffset.UTC)
    .toLocalDate()
    .atTime(hour, minute)
    .atZone(zone)
    .toInstant()

// Counts user-perceived characters (grapheme clusters), not UTF-16 units.
internal fun transactionNoteLength(text: String): Int {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    var count = 0
    while (iterator.next() != BreakIterator.DONE) {
        count += 1
    }
    return count
}

// Truncates to at most `limit` grapheme clusters so multi-unit characters are never split.
internal fun limitTransactionNote(
    text: String,
    limit: Int = MaxTransactionNoteCharacters
): String {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    var end = 0
    repeat(limit) {
        val next = iterator.next()
        // Text with fewer than limit clusters is returned whole; a limit of zero yields an empty
        // string.
        if (next == BreakIterator.DONE) return text
        end = next
    }
    return text.substring(0, end)
}

/**
 * A Monday maps to its own midnight in now's zone.
 */
internal fun transactionMonday(now: ZonedDateTime): ZonedDateTime = now
    .toLocalDate()
    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    .atStartOfDay(now.zone)
