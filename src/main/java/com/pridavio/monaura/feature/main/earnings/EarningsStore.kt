/*
 * Persists settings as one JSON string in private shared preferences, in a file named by the
 * namespace. Save rejects invalid settings and throws when the commit fails. Load returns null
 * when nothing is stored, when parsing fails, or when the stored values no longer pass the
 * validity check.
 */
package com.pridavio.monaura.feature.main.earnings

import android.content.Context
import com.pridavio.monaura.core.model.CurrencyCode
import java.math.BigDecimal
import org.json.JSONObject

class EarningsStore(context: Context, namespace: String = "earnings") {
  private val preferences =
    context.applicationContext.getSharedPreferences(namespace, Context.MODE_PRIVATE)

  fun load(): EarningsSettings? =
    runCatching {
        val saved = preferences.getString("settings", null) ?: return null
        val value = JSONObject(saved)
        EarningsSettings(
          BigDecimal(value.getString("monthly")),
          CurrencyCode.valueOf(value.getString("currency")),
          value.getString("weekdays").split(',').map(String::toInt).toSet(),
          value.getInt("start"),
          value.getInt("end"),
          value.getBoolean("sound"),
          value.getBoolean("hidden"),
          value.getBoolean("coins"),
        )
      }
      .getOrNull()
      ?.takeIf { it.valid }

  fun save(s: EarningsSettings) {
    // Invalid settings throw IllegalArgumentException before anything is written.
    require(s.valid)
    // Weekdays are written sorted and comma-joined, so {5, 1, 3} becomes "1,3,5".
    val value =
      JSONObject()
        .put("monthly", s.monthly.toPlainString())
        .put("currency", s.currency.name)
        .put("weekdays", s.weekdays.sorted().joinToString(","))
        .put("start", s.start)
        .put("end", s.end)
        .put("sound", s.sound)
        .put("hidden", s.hidden)
        .put("coins", s.coins)
    // Commit writes synchronously and reports success, so a failed write surfaces as
    // IllegalStateException instead of being lost.
    check(preferences.edit().putString("settings", value.toString()).commit()) {
      "earnings_save_failed"
    }
  }
}
