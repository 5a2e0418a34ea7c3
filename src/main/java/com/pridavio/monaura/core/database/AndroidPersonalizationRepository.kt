/*
 * Keeps the user's personalization settings in a private SharedPreferences file and rebuilds a
 * PersonalizationSnapshot from them on every read. Each setter writes its one change with commit()
 * and then returns load(), so callers get the settings as read back from storage rather than the
 * value they passed in. load() passes raw stored values to each domain type's fromStorage,
 * validDay or normalizeHidden to get usable values. Orders are stored as comma-joined storage
 * values, and readOrder checks them against the type's default order.
 * setStatisticsComponentVisible builds on the hidden set that load() parsed, so both must agree on
 * the key format.
 */
package com.pridavio.monaura.core.database

import android.content.Context

import com.pridavio.monaura.core.domain.AccountingMonth
import com.pridavio.monaura.core.domain.AppAccentPreset
import com.pridavio.monaura.core.domain.AppThemeMode
import com.pridavio.monaura.core.domain.EntryCashEffect
import com.pridavio.monaura.core.domain.PersonalizationRepository
import com.pridavio.monaura.core.domain.PersonalizationSnapshot
import com.pridavio.monaura.core.domain.StatisticsComponentType
import com.pridavio.monaura.core.domain.TransactionFieldType

class AndroidPersonalizationRepository(
    context: Context
) : PersonalizationRepository {
    /**
     * Taken from applicationContext, so the repository keeps the application context rather than
     * the Context that was passed in.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * A missing key falls back to the default given here: quick entry, privacy shield and app lock
     * off; cash in lists and the cash sound on; month start day 1.
     */
    override fun load(): PersonalizationSnapshot {
        return PersonalizationSnapshot(
            themeMode = AppThemeMode.fromStorage(preferences.getString(THEME_MODE, null)),
            quickEntryEnabled = preferences.getBoolean(QUICK_ENTRY_ENABLED, false),
            showCashInTransactionLists = preferences.getBoolean(
                "showCashInTransactionLists",
                true
            ),
            entryCashEffect = EntryCashEffect.fromStorage(
                preferences.getString(ENTRY_CASH_EFFECT, null)
            ),
            entryCashEffectSoundEnabled = preferences.getBoolean(ENTRY_CASH_EFFECT_SOUND, true),
            privacyShieldEnabled = preferences.getBoolean(PRIVACY_SHIELD_ENABLED, false),
            appLockEnabled = preferences.getBoolean(APP_LOCK_ENABLED, false),
            transactionFieldOrder = readOrder(
                key = FIELD_ORDER,
                defaultOrder = TransactionFieldType.defaultOrder,
                storageValue = TransactionFieldType::storageValue
            ),
            statisticsComponentOrder = readOrder(
                key = STATISTICS_COMPONENT_ORDER,
                defaultOrder = StatisticsComponentType.defaultOrder,
                storageValue = StatisticsComponentType::storageValue
            ),
            hiddenStatisticsComponents = StatisticsComponentType.normalizeHidden(
                preferences.getString(HIDDEN_STATISTICS_COMPONENTS, null)
                    ?.split(',')
                    .orEmpty()
            ),
            accountingMonthStartDay = AccountingMonth.validDay(
                preferences.getInt("accountingMonthStartDay", 1)
            ),
            accentPreset = AppAccentPreset.fromStorage(preferences.getString(ACCENT_PRESET, null))
        )
    }

    // Uses the stored order only if it is a permutation of the default order.
    private fun <T> readOrder(
        key: String,
        defaultOrder: List<T>,
        storageValue: (T) -> String
    ): List<T> {
        // getString throws ClassCastException when the key holds a non-string value, and that case
        // is treated like an absent key, so the default order is used.
        val storedValues = try {
            preferences.getString(key, null)
        } catch (_: ClassCastException) {
            null
        }?.split(',') ?: return defaultOrder
        // Maps each storage value back to its item, so stored strings can be turned back into
        // items.
        val fieldsByStorageValue = defaultOrder.associateBy { field -> storageValue(field) }
        // Example with default [A, B, C] stored as a, b, c: "c,a,b" gives [C, A, B]; "a,a,b" has
        // the right size but the wrong set, and "a,b" has the wrong size, so both give the
        // default.
        return if (
            storedValues.size == defaultOrder.size &&
            storedValues.toSet() == fieldsByStorageValue.keys
        ) {
            // getValue cannot miss here, because the set check above means every stored value is a
            // key of the map.
            storedValues.map { storedValue -> fieldsByStorageValue.getValue(storedValue) }
        } else {
            defaultOrder
        }
    }

    override fun setAccountingMonthStartDay(day: Int): PersonalizationSnapshot {
        // check throws IllegalStateException if commit() reports failure; the day is clamped by
        // validDay before it is stored and again when it is loaded.
        check(
            preferences.edit().putInt(
                "accountingMonthStartDay",
                AccountingMonth.validDay(day)
            ).commit()
        )
        return load()
    }

    override fun setThemeMode(mode: AppThemeMode): PersonalizationSnapshot {
        preferences.edit().putString(THEME_MODE, mode.storageValue).commit()
        return load()
    }
    override fun setAccentPreset(preset: AppAccentPreset): PersonalizationSnapshot {
        preferences.edit().putString(ACCENT_PRESET, preset.storageValue).commit()
        return load()
    }

    override fun setQuickEntryEnabled(enabled: Boolean): PersonalizationSnapshot {
        preferences.edit().putBoolean(QUICK_ENTRY_ENABLED, enabled).commit()
        return load()
    }

    override fun setShowCashInTransactionLists(enabled: Boolean): PersonalizationSnapshot {
        preferences.edit().putBoolean("showCashInTransactionLists", enabled).commit()
        return load()
    }

    override fun setEntryCashEffect(effect: EntryCashEffect): PersonalizationSnapshot {
        preferences.edit().putString(ENTRY_CASH_EFFECT, effect.storageValue).commit()
        return load()
    }

    override fun setEntryCashEffectSoundEnabled(enabled: Boolean): PersonalizationSnapshot {
        preferences.edit().putBoolean(ENTRY_CASH_EFFECT_SOUND, enabled).commit()
        return load()
    }

    override fun setPrivacyShieldEnabled(enabled: Boolean): PersonalizationSnapshot {
        preferences.edit().putBoolean(PRIVACY_SHIELD_ENABLED, enabled).commit()
        return load()
    }

    override fun setAppLockEnabled(enabled: Boolean): PersonalizationSnapshot {
        preferences.edit().putBoolean(APP_LOCK_ENABLED, enabled).commit()
        return load()
    }

    override fun setTransactionFieldOrder(
        order: List<TransactionFieldType>
    ): PersonalizationSnapshot {
        // The order is written unchecked, and a list that is not a permutation of the defaults is
        // replaced by the default order on the next load().
        preferences.edit()
            .putString(FIELD_ORDER, order.joinToString(",") { it.storageValue })
            .commit()
        return load()
    }

    override fun resetTransactionFieldOrder(): PersonalizationSnapshot {
        // With the key removed, readOrder returns the default order.
        preferences.edit().remove(FIELD_ORDER).commit()
        return load()
    }

    override fun setStatisticsComponentOrder(
        order: List<StatisticsComponentType>
    ): PersonalizationSnapshot {
        preferences.edit()
            .putString(
                STATISTICS_COMPONENT_ORDER,
                order.joinToString(",") { component -> component.storageValue }
            )
            .commit()
        return load()
    }

    override fun setStatisticsComponentVisible(
        component: StatisticsComponentType,
        visible: Boolean
    ): PersonalizationSnapshot {
        // Starts from the normalized hidden set, so entries that normalizeHidden drops are not
        // written back.
        val hidden = load().hiddenStatisticsComponents.toMutableSet()
        if (visible) hidden.remove(component) else hidden.add(component)
        // Written in the declaration order of entries, so the same hidden set always gives the
        // same string whatever order it was toggled in.
        preferences.edit()
            .putString(
                HIDDEN_STATISTICS_COMPONENTS,
                StatisticsComponentType.entries
                    .filter(hidden::contains)
                    .joinToString(",") { component -> component.storageValue }
            )
            .commit()
        return load()
    }

    override fun resetStatisticsComponents(): PersonalizationSnapshot {
        // Both keys go in one commit, so load() returns the default order together with a hidden
        // set normalized from an empty list.
        preferences.edit()
            .remove(STATISTICS_COMPONENT_ORDER)
            .remove(HIDDEN_STATISTICS_COMPONENTS)
            .commit()
        return load()
    }

    /**
     * The stored key names; renaming one leaves its old value unread, and load() returns that
     * setting's default.
     */
    private companion object {
        /**
         * AndroidTagPreferenceStore opens the same file by this literal name, so the two must stay
         * equal.
         */
        const val PREFERENCES_NAME = "monaura_personalization_preferences"
        const val THEME_MODE = "theme_mode"
        const val ACCENT_PRESET = "accent_preset"
        const val QUICK_ENTRY_ENABLED = "quick_entry_enabled"
        const val ENTRY_CASH_EFFECT = "entry_cash_effect"
        const val ENTRY_CASH_EFFECT_SOUND = "entry_cash_effect_sound"
        const val PRIVACY_SHIELD_ENABLED = "privacy_shield_enabled"
        const val APP_LOCK_ENABLED = "app_lock_enabled"
        const val FIELD_ORDER = "transaction_field_order"
        const val STATISTICS_COMPONENT_ORDER = "statistics_component_order"
        const val HIDDEN_STATISTICS_COMPONENTS = "hidden_statistics_components"
    }
}
