/*
 * Moves app settings between Android SharedPreferences and a portable backup form, in both
 * directions. The snapshot function reads a fixed set of preference files, keeps only keys that
 * pass the allowed function, and tags each value with its type. The capture function builds flat
 * string fields from that snapshot, the personalization and currency repositories, reminder and
 * earnings preferences, and two JSON files in filesDir, then hands the result to
 * BackupPreferenceTolerance.sanitize. On restore, validate checks the portable fields, restored
 * turns them back into a typed snapshot, and apply writes a snapshot into the preference files.
 * The restored function stores the whole portable object under a separate namespace, and capture
 * reads it back so that fields it does not derive itself carry forward to the next backup.
 */
package com.pridavio.monaura.core.database.backup

import android.app.KeyguardManager
import android.content.Context
import com.pridavio.monaura.core.database.AndroidCurrencyRepository
import com.pridavio.monaura.core.database.AndroidPersonalizationRepository
import com.pridavio.monaura.core.domain.BackupReport
import com.pridavio.monaura.core.domain.CurrencyRateSource
import com.pridavio.monaura.core.model.CurrencyCode
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object BackupPreferences {
    /**
     * Preference file shared by most entries in mapping, and the first namespace that snapshot and
     * apply visit.
     */
    private const val PERSONAL = "monaura_personalization_preferences"
    /**
     * Preference file whose only permitted key, values, holds the full portable JSON written by
     * restored and read back by capture.
     */
    private const val PRESERVED = "monaura_backup_portable"

    // Portable setting key -> (preferences file, preference key)
    val mapping = mapOf(
        "appearance" to (PERSONAL to "theme_mode"), "accentPreset" to (PERSONAL to "accent_preset"),
        "quickEntry" to (PERSONAL to "quick_entry_enabled"), "privacyShield" to (PERSONAL to "privacy_shield_enabled"),
        "appLock" to (PERSONAL to "app_lock_enabled"), "accountingMonthStartDay" to (PERSONAL to "accountingMonthStartDay"),
        "showCashInTransactionLists" to (PERSONAL to "showCashInTransactionLists"), "entryCashEffect" to (PERSONAL to "entry_cash_effect"),
        "entryCashEffectSound" to (PERSONAL to "entry_cash_effect_sound"), "showTags" to (PERSONAL to "show_tag_field_in_transaction_entry"),
        "fieldOrder" to (PERSONAL to "transaction_field_order"), "componentOrder" to (PERSONAL to "statistics_component_order"),
        "hiddenComponents" to (PERSONAL to "hidden_statistics_components"),
        "baseCurrency" to ("monaura_currency_preferences" to "base_currency"),
        "defaultAccount" to ("monaura_account_preferences" to "default_account_id"),
        "homeAccountFilter" to ("monaura-home" to "accountFilter"), "homeAssetAmountsHidden" to ("monaura-home" to "assetAmountsHidden")
    )

    /**
     * Portable keys stored as booleans: validate requires "true" or "false" for them, and restored
     * turns the text back into a Boolean.
     */
    val booleans = setOf("quickEntry", "privacyShield", "appLock", "showCashInTransactionLists", "entryCashEffectSound", "showTags", "homeAssetAmountsHidden")
    /**
     * Portable keys whose preference holds a comma-joined string and whose portable form is a JSON
     * array string; capture and restored convert between the two shapes.
     */
    val arrays = setOf("fieldOrder", "componentOrder", "hiddenComponents")
    /**
     * Namespaces outside mapping that are still backed up, each with the only keys that may be
     * copied from it.
     */
    private val extra = mapOf(
        "daily_reminders" to setOf("settings", "sounds"), "earnings" to setOf("settings"),
        PRESERVED to setOf("values")
    )
    /**
     * Names of every CurrencyCode entry, used to accept per-currency rate keys and to check
     * currency fields.
     */
    private val currencies = CurrencyCode.entries.map(CurrencyCode::name).toSet()

    /**
     * A key passes if it is a mapped location, one of the extra keys for its namespace,
     * last_api_update, or rate_, source_ or updated_ followed by a CurrencyCode name in the
     * currency file. The key rate_ alone leaves an empty suffix after removePrefix and is refused.
     */
    fun allowed(namespace: String, key: String): Boolean =
        namespace to key in mapping.values || key in extra[namespace].orEmpty() ||
            (namespace == "monaura_currency_preferences" &&
                (key == "last_api_update" || listOf("rate_", "source_", "updated_").any {
                    key.startsWith(it) && key.removePrefix(it) in currencies
                }))

    /**
     * Every namespace, including extras, gets an entry in the result even when empty, so later
     * lookups such as the one in capture always find the namespace object.
     */
    fun snapshot(context: Context): JSONObject = JSONObject().also { root ->
        (mapping.values.map { it.first } + extra.keys).distinct().forEach { namespace ->
            val values = JSONObject()
            // Null values and keys that allowed rejects are skipped, so unrelated keys in a shared
            // file stay out of the backup.
            context.getSharedPreferences(namespace, Context.MODE_PRIVATE).all.forEach { (key, value) ->
                if (value != null && allowed(namespace, key)) values.put(key, typed(value))
            }
            // The namespace object is added even if no key survives, so capture can call
            // getJSONObject on it without a missing-key error.
            root.put(namespace, values)
        }
    }

    /**
     * Wraps a value as an object with type and value fields; a Set becomes a JSONArray, and any
     * other runtime type throws.
     */
    private fun typed(value: Any) = JSONObject()
        .put("type", when (value) { is Boolean -> "bool"; is Int -> "int"; is Long -> "long"; is Float -> "float"; is String -> "string"; is Set<*> -> "set"; else -> error("backup_preference_type") })
        .put("value", if (value is Set<*>) JSONArray(value.toList()) else value)

    /**
     * Throws on the first namespace, key, shape or value that fails. When strictTypes is off, the
     * declared type may differ from the one expected for that key, but the value must still match
     * the declared type.
     */
    private fun validateSnapshot(snapshot: JSONObject, strictTypes: Boolean = true) {
        snapshot.keys().forEach { namespace ->
            require(namespace in (mapping.values.map { it.first } + extra.keys))
            val values = snapshot.getJSONObject(namespace)
            values.keys().forEach { key ->
                require(allowed(namespace, key))
                val item = values.getJSONObject(key)
                // Each item must have exactly the two fields type and value, with nothing extra.
                require(item.keys().asSequence().toSet() == setOf("type", "value"))
                // Reverse lookup from a namespace and key pair to its portable key; keys only in
                // extra or the currency file give null.
                val mappedKey = mapping.entries.firstOrNull { it.value == namespace to key }?.key
                val expected = when {
                    // Besides the mapped booleans and accountingMonthStartDay, only
                    // last_api_update and updated_ keys expect long; everything else, including
                    // rate_ and source_, expects string.
                    mappedKey in booleans -> "bool"; mappedKey == "accountingMonthStartDay" -> "int"
                    key == "last_api_update" || key.startsWith("updated_") -> "long"
                    else -> "string"
                }
                val type = item.getString("type")
                require(!strictTypes || type == expected)
                require(when (type) {
                    "bool" -> item.get("value") is Boolean
                    "int" -> item.get("value") is Number && item.getLong("value").let {
                        // The double comparison rejects fractions: for 3.5, getLong gives 3 while
                        // getDouble gives 3.5, so the check fails. The range check rejects numbers
                        // that only fit in a Long.
                        it in Int.MIN_VALUE..Int.MAX_VALUE && item.getDouble("value") == it.toDouble()
                    }
                    "long" -> item.get("value") is Number && item.getDouble("value") == item.getLong("value").toDouble()
                    "float" -> item.get("value") is Number && abs(item.getDouble("value")) <= Double.MAX_VALUE
                    "string" -> item.get("value") is String
                    "set" -> { BackupLedgerAdapter.strings(item.getJSONArray("value")); true }
                    else -> error("backup_preference_type")
                })
            }
        }
    }

    /**
     * Validation runs before any file is edited. Types are not forced to match, so a value stored
     * under another type is still written as its declared type.
     */
    fun apply(context: Context, snapshot: JSONObject) {
        validateSnapshot(snapshot, strictTypes = false)
        (mapping.values.map { it.first } + extra.keys).distinct().forEach { namespace ->
            val preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
            // Each namespace commits separately, so an exception stops later namespaces while
            // earlier ones keep their writes.
            val editor = preferences.edit()
            // Every allowed key is cleared first, so a key missing from the snapshot is removed
            // from the device. Keys that allowed rejects are left untouched.
            preferences.all.keys.filter { allowed(namespace, it) }.forEach(editor::remove)
            // A namespace absent from the snapshot is treated as empty, which clears its allowed
            // keys.
            val values = snapshot.optJSONObject(namespace) ?: JSONObject()
            values.keys().forEach { key ->
                val item = values.getJSONObject(key)
                // Unknown type names fall through without a write, but validateSnapshot has
                // already rejected them.
                when (item.getString("type")) {
                    "bool" -> editor.putBoolean(key, item.getBoolean("value"))
                    "int" -> editor.putInt(key, item.getInt("value"))
                    "long" -> editor.putLong(key, item.getLong("value"))
                    "float" -> editor.putFloat(key, item.getDouble("value").toFloat())
                    "string" -> editor.putString(key, item.getString("value"))
                    "set" -> editor.putStringSet(key, BackupLedgerAdapter.strings(item.getJSONArray("value")).toSet())
                }
            }
            // commit is synchronous and returns false on failure, which check turns into an
            // exception.
            check(editor.commit()) { "backup_settings_write" }
        }
    }

    /**
     * The returned object has only string fields. Parts that fail are dropped and their names
     * added to report.adjustedSettings, so one bad setting does not stop the backup.
     */
    fun capture(context: Context, resources: List<JSONObject>, report: BackupReport): JSONObject {
        // The preserved namespace is excluded so the embedded android snapshot does not contain
        // the previous portable copy.
        val values = snapshot(context).apply { remove(PRESERVED) }
        // An unreadable or invalid preserved string is reported and replaced with an empty object
        // instead of stopping the capture.
        val portable = try {
            context.getSharedPreferences(PRESERVED, Context.MODE_PRIVATE).getString("values", null)?.let(::JSONObject) ?: JSONObject()
        } catch (e: Exception) { report.adjustedSettings.add("portableSettings"); JSONObject() }
        // These keys are always rebuilt below, so stale copies from an earlier restore must not
        // survive when their sources are now empty or missing.
        listOf("profileName", "profileMemberSince", "earnings", "reminders", "fxBook", "screenshotRules").forEach(portable::remove)
        // The raw snapshot is embedded as text, so restored can rebuild Android-only keys when
        // nativePlatform is android.
        portable.put("android", values.toString()).put("nativePlatform", "android")
        mapping.forEach { (key, location) ->
            val value = values.getJSONObject(location.first).optJSONObject(location.second)?.get("value") ?: run { portable.remove(key); return@forEach }
            val field = when {
                // For example, the stored text date,note becomes the string ["date","note"], and
                // an empty value becomes [].
                key in arrays -> JSONArray(value.toString().split(',').filter(String::isNotEmpty)).toString()
                // Account identifiers are lowercased before export.
                key == "homeAccountFilter" || key == "defaultAccount" -> value.toString().lowercase()
                else -> value.toString()
            }
            portable.put(key, field)
        }
        // Values from the personalization repository replace the raw preference text for the same
        // keys. If loading throws, the raw values from the loop above are kept.
        try {
            val settings = AndroidPersonalizationRepository(context).load()
            // Array settings are written as JSON array strings of storage values, the same shape
            // the loop above produces.
            portable.put("appearance", settings.themeMode.storageValue).put("accentPreset", settings.accentPreset.storageValue)
                .put("quickEntry", settings.quickEntryEnabled.toString()).put("privacyShield", settings.privacyShieldEnabled.toString())
                .put("appLock", settings.appLockEnabled.toString())
                .put("accountingMonthStartDay", settings.accountingMonthStartDay.toString())
                .put("showCashInTransactionLists", settings.showCashInTransactionLists.toString())
                .put("entryCashEffect", settings.entryCashEffect.storageValue)
                .put("entryCashEffectSound", settings.entryCashEffectSoundEnabled.toString())
                .put("fieldOrder", JSONArray(settings.transactionFieldOrder.map { it.storageValue }).toString())
                .put("componentOrder", JSONArray(settings.statisticsComponentOrder.map { it.storageValue }).toString())
                .put("hiddenComponents", JSONArray(settings.hiddenStatisticsComponents.map { it.storageValue }).toString())
        } catch (e: Exception) { report.adjustedSettings.add("personalization") }
        // A field that fails to capture is dropped and reported instead of failing the whole backup
        fun safeField(key: String, block: () -> Any) {
            // Whatever block returns is stored under key; if block throws, any earlier value for
            // that key is removed as well.
            try { portable.put(key, block()) } catch (e: Exception) { portable.remove(key); report.adjustedSettings.add(key) }
        }
        // baseCurrency is written inside the block before the quotes are built, so it stays set
        // even when a later step throws and fxBook is dropped.
        safeField("fxBook") {
            val state = AndroidCurrencyRepository(context).load()
            portable.put("baseCurrency", state.baseCurrency.name)
            // The base currency and rates with no value are left out. A quote without updatedAt
            // makes requireNotNull throw, which drops the whole fxBook field.
            JSONObject().put("anchor", state.baseCurrency.name).put("quotes", JSONArray(state.rates
                    .filter { it.currency != state.baseCurrency && it.rateToBase != null }
                    .map { rate -> val updatedAt = requireNotNull(rate.updatedAt); val fetchedAt = BackupLedgerAdapter.instant(updatedAt.toEpochMilli())
                        // The rate is written as plain text without trailing zeros, and date is
                        // the first ten characters of the fetchedAt text. Any source other than
                        // MANUAL is exported as derived.
                        JSONObject().put("currency", rate.currency.name).put("value", rate.rateToBase!!.stripTrailingZeros().toPlainString())
                            .put("date", fetchedAt.take(10)).put("fetchedAt", fetchedAt).put("source", if (rate.source == CurrencyRateSource.MANUAL) "manual" else "derived") })).also { exchange ->
                state.lastApiUpdate?.let { exchange.put("apiUpdatedAt", BackupLedgerAdapter.instant(it.toEpochMilli())) }
            }.toString()
        }
        // Screenshot rules come from a JSON file in filesDir.
        safeField("screenshotRules") {
            val file = File(context.filesDir, "screenshot/rules-v1.json")
            // A missing file gives an empty rule list; a format other than 1 fails require, so the
            // field is dropped and reported.
            val rules = if (file.isFile) JSONObject(file.readText()).also { require(it.getInt("format") == 1) }.getJSONArray("rules") else JSONArray()
            rules.toString()
        }
        // A profile file that cannot be parsed reports both profile fields, while a missing file
        // exports an empty profile name.
        val identity = File(context.filesDir, "profile/identity.json")
        if (identity.isFile) {
            val profile = try { JSONObject(identity.readText()) } catch (e: Exception) {
                report.adjustedSettings.addAll(setOf("profileName", "profileMemberSince")); null
            }
            profile?.let { value ->
                safeField("profileName") { value.getString("name") }
                value.optString("memberSince").takeIf(String::isNotEmpty)?.let { safeField("profileMemberSince") { BackupLedgerAdapter.instant(Instant.parse(it).toEpochMilli()) } }
            }
        } else portable.put("profileName", "")
        safeField("reminders") {
            val prefs = context.getSharedPreferences("daily_reminders", Context.MODE_PRIVATE)
            // When the settings key is absent, the default text gives a disabled reminder with no
            // slots.
            val settings = JSONObject(prefs.getString("settings", """{"enabled":false,"skipRecordedToday":false,"slots":[]}""")!!)
            val slots = JSONArray()
            val items = settings.optJSONArray("slots") ?: JSONArray()
            // Each slot is rewritten with portable field names (soundId becomes sound), and
            // missing fields get defaults: hour 20, minute 0, an empty label, system_default and
            // enabled.
            for (i in 0 until items.length()) items.getJSONObject(i).let { slot ->
                slots.put(JSONObject().put("id", slot.getString("id")).put("hour", slot.optInt("hour", 20)).put("minute", slot.optInt("minute", 0))
                    .put("label", slot.optString("label", "")).put("sound", slot.optString("soundId", "system_default"))
                    .put("enabled", slot.optBoolean("enabled", true)))
            }
            // skipRecordedToday is exported as skipToday.
            JSONObject().put("enabled", settings.optBoolean("enabled", false)).put("skipToday", settings.optBoolean("skipRecordedToday", false)).put("slots", slots).toString()
        }
        // The outer try catches a failure from reading the preference itself, which safeField
        // would not cover.
        try {
            val settings = context.getSharedPreferences("earnings", Context.MODE_PRIVATE).getString("settings", null)
            // The comma-joined weekdays text is turned into an integer array, for example 1,3,5
            // into [1,3,5]; earnings is exported only when its settings key exists.
            settings?.let { safeField("earnings") { JSONObject(it).apply { put("weekdays", JSONArray(getString("weekdays").split(',').map(String::toInt))) }.toString() } }
        } catch (e: Exception) { report.adjustedSettings.add("earnings") }
        return BackupPreferenceTolerance.sanitize(portable, "android", resources, report)
    }

    /**
     * Throws backup_unknown_field if the object has any key outside the given set. Missing keys
     * are not checked here.
     */
    private fun shape(value: JSONObject, keys: Set<String>) = require(value.keys().asSequence().all(keys::contains)) { "backup_unknown_field" }

    /**
     * Checks a portable settings object and throws on the first field that fails. No field is
     * required; each check runs only when its key is present.
     */
    fun validate(values: JSONObject) {
        val allowed = mapping.keys + setOf("language", "profileName", "profileMemberSince", "reminders", "earnings", "fxBook", "ios", "android", "harmonyos", "nativePlatform", "screenshotRules")
        // Every field must be an allowed key holding a string of at most 512 * 1024 bytes in
        // UTF-8.
        values.keys().forEach { require(it in allowed && values.get(it) is String && values.getString(it).toByteArray().size <= 512 * 1024) }
        (arrays + setOf("android", "reminders", "earnings", "fxBook", "screenshotRules")).forEach { if (values.has(it)) StrictBackupJSON.validate(values.getString(it)) }
        booleans.forEach { if (values.has(it)) require(values.getString(it) in listOf("true", "false")) }
        // Text that is not an integer throws from toInt, which also fails validation.
        if (values.has("accountingMonthStartDay")) require(values.getString("accountingMonthStartDay").toInt() in 1..31)
        mapOf("appearance" to setOf("light", "dark", "system"), "entryCashEffect" to setOf("classic", "banknoteStack"), "homeAccountFilter" to setOf("all", "asset", "credit", "budget")).forEach { (key, options) -> if (values.has(key)) require(values.getString(key) in options) }
        if (values.has("baseCurrency")) require(values.getString("baseCurrency") in currencies)
        // An empty defaultAccount is accepted without an ID check.
        if (values.optString("defaultAccount").isNotEmpty()) BackupLedgerAdapter.validateId(values.getString("defaultAccount"))
        if (values.has("profileMemberSince")) BackupLedgerAdapter.timestamp(values.getString("profileMemberSince"))
        // The limit counts code points, so a character outside the Basic Multilingual Plane counts
        // once. An absent name reads as empty and passes.
        require(values.optString("profileName").codePointCount(0, values.optString("profileName").length) <= 80)
        // Entries must be unique and come from the fixed list for each key. fieldOrder and
        // componentOrder must contain every entry of their list, in any order, while
        // hiddenComponents may hold any subset, including none.
        arrays.forEach { if (values.has(it)) JSONArray(values.getString(it)).let { array -> val parsed = BackupLedgerAdapter.strings(array); require(parsed.distinct().size == parsed.size && parsed.all{ item -> item in if (it == "fieldOrder") listOf("account","currency","date","tag","image","note","excludeStat","excludeBudget") else listOf("incomeExpenseOverview","trendChart","categoryStatistics") } && (it == "hiddenComponents" || parsed.toSet() == if (it == "fieldOrder") setOf("account","currency","date","tag","image","note","excludeStat","excludeBudget") else setOf("incomeExpenseOverview","trendChart","categoryStatistics"))) } }
        if (values.has("reminders")) JSONObject(values.getString("reminders")).let {
            shape(it, setOf("enabled", "skipToday", "slots")); require(it.get("enabled") is Boolean && it.get("skipToday") is Boolean)
            // A reminder may have at most 16 slots.
            val slots = it.getJSONArray("slots"); require(slots.length() <= 16); val ids = mutableSetOf<String>()
            for (i in 0 until slots.length()) slots.getJSONObject(i).let { slot ->
                shape(slot, setOf("id", "hour", "minute", "label", "sound", "enabled")); listOf("id", "label", "sound").forEach { field -> require(slot.get(field) is String) }
                // Comparing the double to the int rejects fractional hours, such as 8.5.
                val hour = slot.getInt("hour"); require(hour in 0..23 && slot.getDouble("hour") == hour.toDouble())
                val minute = slot.getInt("minute"); require(minute in 0..59 && slot.getDouble("minute") == minute.toDouble() && slot.get("enabled") is Boolean && slot.getString("label").length <= 200 && slot.getString("sound").length <= 255)
                // Slot IDs must be non-empty and unique; add returns false for a repeated ID.
                val id = slot.getString("id"); require(id.isNotEmpty() && ids.add(id))
            }
        }
        if (values.has("earnings")) JSONObject(values.getString("earnings")).let {
            shape(it, setOf("monthly", "currency", "weekdays", "start", "end", "sound", "hidden", "coins"))
            // The monthly amount, checked together with its currency, may not exceed 999999999.99.
            require(BackupLedgerAdapter.decimal(it.getString("monthly"), it.getString("currency"), true) <= BigDecimal("999999999.99"))
            // Between one and seven weekday entries, each from 1 to 7.
            val days = it.getJSONArray("weekdays"); require(days.length() in 1..7 && (0 until days.length()).all { index -> days.getInt(index) in 1..7 })
            // end must be strictly greater than start, so start 540 with end 540 fails.
            require(it.getInt("start") in 0..1439 && it.getInt("end") in 0..1439 && it.getInt("end") > it.getInt("start")); listOf("sound", "hidden", "coins").forEach { key -> require(it.get(key) is Boolean) }
        }
        if (values.has("nativePlatform")) require(values.getString("nativePlatform") in listOf("ios", "android", "harmonyos"))
        if (values.has("accentPreset")) require(values.getString("accentPreset") in listOf("gold", "ocean", "pine", "dusk"))
        if (values.has("language")) require(values.getString("language") in listOf("system","en","zh","zh-Hant","es","fr","pt-BR","id","ko","ja"))
        if (values.has("fxBook")) JSONObject(values.getString("fxBook")).let {
            shape(it, setOf("anchor", "quotes", "updatedAt", "apiUpdatedAt")); val anchor = it.getString("anchor")
            // The anchor must equal baseCurrency in the same object, so an fxBook without a
            // matching baseCurrency is rejected.
            require(anchor in currencies && values.optString("baseCurrency") == anchor); val quotes = it.getJSONArray("quotes"); require(quotes.length() <= currencies.size)
            val seen = mutableSetOf<String>()
            // Each quote must name a distinct currency other than the anchor, a positive decimal
            // value, a valid fetchedAt timestamp and date, and one of four source names.
            for (i in 0 until quotes.length()) quotes.getJSONObject(i).let { q -> shape(q, setOf("currency", "value", "date", "fetchedAt", "source")); val code = q.getString("currency"); require(code in currencies && code != anchor && seen.add(code)); BackupLedgerAdapter.decimal(q.getString("value"), positive = true); BackupLedgerAdapter.timestamp(q.getString("fetchedAt")); LocalDate.parse(q.getString("date")); require(q.getString("source") in listOf("manual", "derived", "frankfurter", "currency-api")) }
            listOf("updatedAt", "apiUpdatedAt").forEach { key -> if (!it.isNull(key)) BackupLedgerAdapter.timestamp(it.getString(key)) }
        }
        if (values.has("screenshotRules")) { val rules = JSONArray(values.getString("screenshotRules")); require(rules.length() <= 100); val ids = mutableSetOf<String>(); for (i in 0 until rules.length()) { val rule = rules.getJSONObject(i); shape(rule, setOf("id", "keywords", "all", "enabled", "categoryId", "accountId")); BackupLedgerAdapter.validateId(rule.getString("id")); require(ids.add(rule.getString("id")) && rule.get("all") is Boolean && rule.get("enabled") is Boolean); val keywords = BackupLedgerAdapter.strings(rule.getJSONArray("keywords")); require(keywords.isNotEmpty() && keywords.size <= 50 && keywords.all { item -> item.isNotBlank() && item.length <= 2000 }); require(!rule.isNull("categoryId") || !rule.isNull("accountId")); listOf("categoryId", "accountId").forEach { key -> if (!rule.isNull(key)) BackupLedgerAdapter.validateId(rule.getString(key)) } } }
        // The embedded Android snapshot is checked with relaxed types, matching the way apply
        // accepts it.
        if (values.has("android")) validateSnapshot(JSONObject(values.getString("android")), strictTypes = false)
    }

    /**
     * Builds a typed snapshot in the same shape that snapshot produces, with portable fields
     * taking priority over the embedded Android snapshot. Sound resources are renamed to local
     * IDs, and reminder slots are pointed at them.
     */
    fun restored(values: JSONObject, resources: List<JSONObject>, extras: BackupExtras): JSONObject {
        // The embedded snapshot is used only for a backup made on Android; a backup whose
        // nativePlatform is another platform starts from an empty snapshot, so only the portable
        // fields are applied.
        val snapshot = values.optString("android").takeIf { it.isNotEmpty() && values.optString("nativePlatform") == "android" }?.let(::JSONObject) ?: JSONObject()
        // Creates the namespace object on first use; a null value removes the key, so apply will
        // clear it.
        fun put(namespace: String, key: String, value: Any?) {
            val preferences = snapshot.optJSONObject(namespace) ?: JSONObject().also { snapshot.put(namespace, it) }
            if (value == null) preferences.remove(key) else preferences.put(key, typed(value))
        }
        mapping.forEach { (key, location) ->
            val text = values.takeIf { it.has(key) }?.optString(key)
            // App lock is only restored on a device with a secure lock screen
            val value = when { text == null -> null; key in booleans -> text == "true" && (key != "appLock" || (extras.context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true)); key in arrays -> BackupLedgerAdapter.strings(JSONArray(text)).joinToString(","); key == "accountingMonthStartDay" -> text.toInt(); else -> text }
            put(location.first, location.second, value)
        }
        if (values.has("earnings")) {
            val earnings = JSONObject(values.getString("earnings"))
            // The weekday array is joined back into comma text, for example [1,3,5] becomes 1,3,5.
            val weekdays = earnings.getJSONArray("weekdays"); earnings.put("weekdays", (0 until weekdays.length()).joinToString(",") { index -> weekdays.getInt(index).toString() })
            put("earnings", "settings", earnings.toString())
        } else put("earnings", "settings", null)
        val soundResources = resources.filter { it.getString("role") == "sound" }
        // Maps each sound resource owner to custom_ followed by the resource id; the sound list
        // written next and the reminder slots below use these local IDs.
        val localIds = soundResources.associate { it.getString("owner") to "custom_${it.getString("id")}" }
        put("daily_reminders", "sounds", JSONArray(soundResources.map {
            // The file name comes from extras.destination for that resource.
            JSONObject().put("id", localIds[it.getString("owner")]).put("name", it.getString("name")).put("fileName", extras.destination(it).name)
        }).toString())
        if (values.has("reminders")) JSONObject(values.getString("reminders")).let { reminders ->
            val slots = reminders.getJSONArray("slots")
            put("daily_reminders", "settings", JSONObject().put("enabled", reminders.getBoolean("enabled")).put("skipRecordedToday", reminders.getBoolean("skipToday")).put("slots", JSONArray().apply {
                // A slot sound that matches a restored resource owner becomes its local ID; any
                // other sound name is kept unchanged.
                for (i in 0 until slots.length()) slots.getJSONObject(i).let { slot -> put(JSONObject().put("id", slot.getString("id")).put("hour", slot.getInt("hour")).put("minute", slot.getInt("minute")).put("label", slot.getString("label")).put("enabled", slot.getBoolean("enabled")).put("soundId", localIds[slot.getString("sound")] ?: slot.getString("sound"))) }
            }).toString())
        }
        // Each quote becomes three currency preferences: rate text, MANUAL or DERIVED, and the
        // fetch time in epoch milliseconds.
        if (values.has("fxBook")) JSONObject(values.getString("fxBook")).let { exchange ->
            val quotes = exchange.getJSONArray("quotes")
            for (i in 0 until quotes.length()) quotes.getJSONObject(i).let { quote ->
                val code = quote.getString("currency")
                put("monaura_currency_preferences", "rate_$code", quote.getString("value"))
                // Every source other than manual, including frankfurter and currency-api, is
                // stored as DERIVED.
                put("monaura_currency_preferences", "source_$code", if (quote.getString("source") == "manual") "MANUAL" else "DERIVED")
                put("monaura_currency_preferences", "updated_$code", Instant.parse(quote.getString("fetchedAt")).toEpochMilli())
            }
            // A null apiUpdatedAt leaves whatever last_api_update the embedded snapshot already
            // held.
            if (!exchange.isNull("apiUpdatedAt")) put("monaura_currency_preferences", "last_api_update", Instant.parse(exchange.getString("apiUpdatedAt")).toEpochMilli())
        }
        // The full portable object is kept, so the next capture can carry forward fields it does
        // not rebuild itself.
        put(PRESERVED, "values", values.toString())
        return snapshot
    }
}
