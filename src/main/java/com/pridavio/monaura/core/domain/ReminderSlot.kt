/*
 * Serializable reminder time slot that defaults to 20:00 with a random UUID id; its init checks
 * reject an invalid hour, minute or id.
 */
package com.pridavio.monaura.core.domain

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class ReminderSlot(
    val id: String = UUID.randomUUID().toString(),
    val hour: Int = 20,
    val minute: Int = 0,
    val label: String = "",
    val soundId: String = "system_default",
    val enabled: Boolean = true,
) {
    /**
     * Construction, including deserialization, throws IllegalArgumentException on bad input; for
     * example, hour = 24 fails here.
     */
    init { require(hour in 0..23) }
    init { require(minute in 0..59) }
    init { require(id.isNotBlank()) }
}
