package com.pridavio.monaura.core.domain

/**
 * 个性化偏好的快照，各项设置合在一起作为单个值传递。
 */
data class PersonalizationSnapshot(
    val themeMode: AppThemeMode = AppThemeMode.defaultMode,
    val quickEntryEnabled: Boolean = false,
    val showCashInTransactionLists: Boolean = true,
    val entryCashEffect: EntryCashEffect = EntryCashEffect.defaultEffect,
    val entryCashEffectSoundEnabled: Boolean = true,
    val privacyShieldEnabled: Boolean = false,
    val appLockEnabled: Boolean = false,
    val transactionFieldOrder: List<TransactionFieldType> = TransactionFieldType.defaultOrder,
    val statisticsComponentOrder: List<StatisticsComponentType> = StatisticsComponentType.defaultOrder,
    val hiddenStatisticsComponents: Set<StatisticsComponentType> = emptySet(),
    val accountingMonthStartDay: Int = 1,
    val accentPreset: AppAccentPreset = AppAccentPreset.GOLD,
)
