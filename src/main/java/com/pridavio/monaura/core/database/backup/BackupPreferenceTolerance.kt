/*
 * Makes an imported preferences document fit this device and its restored resources, then decides
 * which local settings survive the import. sanitize works on a copy, fixes or drops what fails
 * validation and records each touched key in the report. preserve reads those keys back through
 * skips and copies the matching groups from the current settings into next, so sanitize has to
 * fill the report first.
 */
package com.pridavio.monaura.core.database.backup

import com.pridavio.monaura.core.domain.BackupReport
import org.json.JSONArray
import org.json.JSONObject

internal object BackupPreferenceTolerance {
    fun sanitize(input: JSONObject, platform: String, resources: List<JSONObject>, report: BackupReport): JSONObject {
        val output = JSONObject(input.toString())
        // A backup from another platform loses its android blob, since that data fits only its own
        // platform. nativePlatform is then set to the current platform either way.
        if (output.has("nativePlatform") && output.optString("nativePlatform") != platform) {
            output.remove("android"); report.adjustedSettings.add("nativePlatform")
        }
        output.put("nativePlatform", platform)
        // A parse or shape failure in reminders is swallowed here and the value stays as it was.
        // That leaves it to the per-key validation below.
        if (output.has("reminders")) runCatching {
            val reminders = JSONObject(output.getString("reminders"))
            val slots = reminders.getJSONArray("slots")
            // Allowed sounds are the owners of restored sound resources plus the built-in ones.
            // Any other sound falls back to system_default.
            val names = buildSet { resources.filter { it.getString("role") == "sound" }.forEach { add(it.getString("owner")) }; addAll(BackupExtras.builtInSounds) }
            for (index in 0 until slots.length()) {
                val slot = slots.getJSONObject(index)
                if (slot.getString("sound") !in names) { slot.put("sound", "system_default"); report.adjustedSettings.add("reminders") }
                val label = slot.opt("label") as? String
                // Truncate long labels without leaving a dangling high surrogate at the end
                if (label != null && label.length > 100) { slot.put("label", label.take(100).dropLastWhile { Character.isHighSurrogate(it) }); report.adjustedSettings.add("reminders") }
            }
            output.put("reminders", reminders.toString())
        }
        // Each key is validated alone, so one bad setting removes only itself. fxBook is checked
        // together with baseCurrency when that is present. Keys are copied to a sorted list first,
        // so removing from output inside the loop is allowed.
        for (key in output.keys().asSequence().toList().sorted()) try { val subset = JSONObject().put(key, output[key]).also { if (key == "fxBook" && output.has("baseCurrency")) it.put("baseCurrency", output.getString("baseCurrency")) }; BackupPreferences.validate(subset) } catch (e: Exception) { output.remove(key); report.adjustedSettings.add(key) }
        if (platform == "android" && output.has("android")) {
            val android = JSONObject(output.getString("android"))
            android.remove("monaura_backup_portable")
            val settingsFields = mapOf("daily_reminders" to setOf("settings", "sounds"), "earnings" to setOf("settings"))
            for ((field, names) in settingsFields) {
                val values = android.optJSONObject(field) ?: continue
                for (name in names) {
                    val key = if (field == "earnings") "earnings" else "reminders"
                    // A stripped value is reported only when the backup has no portable reminders
                    // or earnings setting to replace it.
                    if (values.has(name) && !output.has(key)) report.adjustedSettings.add(key)
                    values.remove(name)
                }
            }
            val currency = android.optJSONObject("monaura_currency_preferences")
            // Cached rates and their timestamps are dropped from the currency group. fxBook is
            // reported only when no portable fxBook remains.
            if (currency != null) for (key in currency.keys().asSequence().toList()) if (key == "last_api_update" || listOf("rate_", "source_", "updated_").any(key::startsWith)) {
                if (!output.has("fxBook")) report.adjustedSettings.add("fxBook"); currency.remove(key)
            }
            output.put("android", android.toString())
        }
        // A failure in this final whole-document check is not caught, so it reaches the caller.
        BackupPreferences.validate(output)
        return output
    }

    /**
     * True when a key is absent from the imported values and the report marks it, or all
     * preferences, as adjusted.
     */
    fun skips(values: JSONObject, report: BackupReport, key: String): Boolean = !values.has(key) && (report.adjustedSettings.contains("preferences") || report.adjustedSettings.contains(key))

    /**
     * Copies source's group.field into dest, creating the dest group if needed. When source lacks
     * the field, it is removed, so next matches current for it.
     */
    private fun preserveCopy(dest: JSONObject, source: JSONObject, group: String, field: String) {
        val destGroup = dest.optJSONObject(group) ?: JSONObject().also { dest.put(group, it) }
        val sourceGroup = source.optJSONObject(group); val value = sourceGroup?.optJSONObject(field)
        if (value == null) destGroup.remove(field) else destGroup.put(field, value)
    }

    fun preserve(values: JSONObject, report: BackupReport, current: JSONObject, next: JSONObject) {
        for ((field, key) in BackupPreferences.mapping) if (skips(values, report, field)) preserveCopy(next, current, key.first, key.second)
        // Keep the local settings of groups the imported backup could not carry
        for ((field, group) in mapOf("earnings" to "earnings", "reminders" to "daily_reminders")) if (skips(values, report, field) || (!values.has(field) && report.adjustedSettings.any { it in setOf("android", "nativePlatform") })) {
            preserveCopy(next, current, group, "settings")
            if (field == "reminders") {
                val target = next.optJSONObject(group) ?: JSONObject().also { next.put(group, it) }; val oldSounds = current.optJSONObject(group)?.optJSONObject("sounds")?.optString("value") ?: "[]"; val portableSounds = target.optJSONObject("sounds")?.optString("value") ?: "[]"
                val merged = JSONArray(); val seen = mutableSetOf<String>()
                // Portable sounds are read first, so on a duplicate id the backup's entry wins.
                // For example, portable [a, b] and local [b, c] give [a, b, c], with b from the
                // backup. A source that fails to parse adds only the items read before the
                // failure.
                for (source in listOf(portableSounds, oldSounds)) runCatching { val array = JSONArray(source); for (index in 0 until array.length()) { val item = array.getJSONObject(index); if (seen.add(item.getString("id"))) merged.put(item) } }
                target.put("sounds", JSONObject().put("type", "string").put("value", merged.toString()))
            }
        }
        // The local currency group is copied into next, or an empty object when none exists
        // locally.
        if (skips(values, report, "fxBook") || skips(values, report, "baseCurrency") || (!values.has("fxBook") && report.adjustedSettings.any { it in setOf("android", "nativePlatform") })) next.put("monaura_currency_preferences", JSONObject(current.optJSONObject("monaura_currency_preferences")?.toString() ?: "{}"))
        // When the whole preferences block was dropped, every local group except the portable
        // marker overrides next.
        if (report.adjustedSettings.contains("preferences")) for (key in current.keys().asSequence()) if (key != "monaura_backup_portable") next.put(key, current.getJSONObject(key))
    }
}
