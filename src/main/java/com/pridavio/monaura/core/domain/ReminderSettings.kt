/*
 * Serializable reminder configuration: reminders are off by default, and there is one preset slot
 * at the ReminderSlot default time of 20:00 with a fixed id.
 */
package com.pridavio.monaura.core.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReminderSettings(
    val enabled: Boolean = false,
    val skipRecordedToday: Boolean = false,
    val slots: List<ReminderSlot> = listOf(ReminderSlot(id = "initial-evening", soundId = "coin_drop")),
)
