/*
 * Declares how personalization settings are loaded and changed. Each setter returns a
 * PersonalizationSnapshot that callers can take as the new state.
 */
package com.pridavio.monaura.core.domain

interface PersonalizationRepository {

    fun load(): PersonalizationSnapshot

    fun setThemeMode(mode: AppThemeMode): PersonalizationSnapshot

    fun setAccentPreset(preset: AppAccentPreset): PersonalizationSnapshot

    fun setPrivacyShieldEnabled(enabled: Boolean): PersonalizationSnapshot

    fun setQuickEntryEnabled(enabled: Boolean): PersonalizationSnapshot

    fun setEntryCashEffect(effect: EntryCashEffect): PersonalizationSnapshot

    fun setEntryCashEffectSoundEnabled(enabled: Boolean): PersonalizationSnapshot

    /**
     * This default takes the snapshot from load(), replaces the day with the result of
     * AccountingMonth.validDay, and writes nothing back. Any implementation that has to store the
     * day must override it.
     */
    fun setAccountingMonthStartDay(day: Int): PersonalizationSnapshot {
        return load().copy(accountingMonthStartDay = AccountingMonth.validDay(day))
    }

    fun setShowCashInTransactionLists(enabled: Boolean): PersonalizationSnapshot

    fun setStatisticsComponentOrder(order: List<StatisticsComponentType>): PersonalizationSnapshot

    fun setStatisticsComponentVisible(
        component: StatisticsComponentType,
        visible: Boolean,
    ): PersonalizationSnapshot

    fun resetStatisticsComponents(): PersonalizationSnapshot

    fun setTransactionFieldOrder(order: List<TransactionFieldType>): PersonalizationSnapshot

    fun resetTransactionFieldOrder(): PersonalizationSnapshot

    fun setAppLockEnabled(enabled: Boolean): PersonalizationSnapshot
}
