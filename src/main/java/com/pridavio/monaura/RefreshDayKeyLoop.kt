/*
 * Increments a Compose int state on each date or zone change, so that its readers recompose.
 */
package com.pridavio.monaura

import androidx.compose.runtime.MutableIntState
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.delay

// 日付またはタイムゾーンが変わったらrefreshKeyを進める。次の日付の開始まで、最長60秒ごとに確認する。
internal suspend fun refreshDayKeyLoop(refreshKey: MutableIntState) {
    var lastDayKey = ""
    while (true) {
        val zone = ZoneId.systemDefault()
        // Including the zone id makes a zone switch count even on an unchanged date.
        val dayKey = LocalDate.now(zone).toString() + zone.id
        if (dayKey != lastDayKey) {
            lastDayKey = dayKey
            refreshKey.intValue = refreshKey.intValue + 1
        }
        val now = ZonedDateTime.now(zone)
        val next = now.toLocalDate().plusDays(1).atStartOfDay(zone)
        // Clamped to 1–60000 ms, so a zone change is seen within a minute.
        delay(Duration.between(now, next).toMillis().coerceAtLeast(1L).coerceAtMost(60_000L))
    }
}
