package com.pridavio.monaura.core.domain

import kotlinx.serialization.Serializable

/** 提醒铃声。 */
@Serializable
data class ReminderSound(
    val id: String,
    val name: String,
    val fileName: String,
)
