/*
 * Turns reminder settings and sound lists into JSON strings and back, and works out when each
 * daily slot next fires. upcoming keeps the enabled slots, asks next for each one, and sorts the
 * results by time.
 */
package com.pridavio.monaura.core.domain

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pure reminder scheduling for daily slots.  With [ReminderSettings.skipRecordedToday]
 * set and an entry already recorded today, every enabled slot moves to the next day.
 */
object ReminderPlan {
    /**
     * Fixed ids of the built-in sounds, held as plain strings.
     */
    val builtInSounds = listOf("system_default", "coin_drop", "coin_clink", "register", "silent")

    fun encode(settings: ReminderSettings): String =
        Json.encodeToString(ReminderSettings.serializer(), settings)

    /**
     * Throws if the string is not valid JSON for ReminderSettings.
     */
    fun decode(value: String): ReminderSettings =
        Json.decodeFromString(ReminderSettings.serializer(), value)

    fun encodeSounds(sounds: List<ReminderSound>): String =
        Json.encodeToString(ListSerializer(ReminderSound.serializer()), sounds)

    fun decodeSounds(value: String): List<ReminderSound> =
        Json.decodeFromString(ListSerializer(ReminderSound.serializer()), value)

    /**
     * Builds today's slot time in zone and uses the same wall time tomorrow if that time is not
     * strictly after now or skipToday is set. For example, a slot at 08:00 with now at exactly
     * 08:00 gives tomorrow at 08:00.
     */
    fun next(slot: ReminderSlot, now: Instant, zone: ZoneId, skipToday: Boolean = false): Instant {
        val today = now.atZone(zone).toLocalDate()
        val todayInstant = today.atTime(slot.hour, slot.minute).atZone(zone).toInstant()
        return if (skipToday || !todayInstant.isAfter(now)) {
            today.plusDays(1).atTime(slot.hour, slot.minute).atZone(zone).toInstant()
        } else {
            todayInstant
        }
    }

    fun upcoming(
        settings: ReminderSettings,
        now: Instant,
        zone: ZoneId,
        recordedToday: Boolean,
    ): List<Pair<ReminderSlot, Instant>> {
        // When the master switch is off, no slots are returned, whatever their own flags say.
        if (!settings.enabled) return emptyList()
        return settings.slots.filter { it.enabled }
            .map { slot -> slot to next(slot, now, zone, settings.skipRecordedToday && recordedToday) }
            .sortedWith(compareBy<Pair<ReminderSlot, Instant>> { it.second }.thenBy { it.first.id })
    }
}
