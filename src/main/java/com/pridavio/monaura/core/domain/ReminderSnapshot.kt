package com.pridavio.monaura.core.domain

/** 汇总提醒相关的状态。 */
data class ReminderSnapshot(
    val settings: ReminderSettings,
    val sounds: List<ReminderSound>,
    val notificationsAllowed: Boolean,
    val exactAlarmsAllowed: Boolean,
    val recordedToday: Boolean,
    val blockedSoundChannels: Boolean = false,
)
