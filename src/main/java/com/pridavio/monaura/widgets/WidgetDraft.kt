/*
 * Holds one keypad entry being typed in a widget: an amount string plus its kind, account,
 * category, currency, page, offset and a message. Key presses go through edit, which changes the
 * fields in place. The draft is stored as JSON text: json writes it out and parse reads it back,
 * checking that the id is a UUID and the currency is a CurrencyCode name.
 */
package com.pridavio.monaura.widgets

import com.pridavio.monaura.core.model.CurrencyCode
import java.util.UUID
import org.json.JSONObject

data class WidgetDraft(
    var id: String = UUID.randomUUID().toString(),
    var amount: String = "0",
    var kind: String = "expense",
    var accountId: String? = null,
    var categoryId: String? = null,
    var currency: String = "CNY",
    var page: String = "main",
    var offset: Int = 0,
    var message: String? = null,
) {
    /**
     * Putting a null value into JSONObject leaves the key out, which parse reads back as null.
     */
    fun json(): String = JSONObject().put("id", id).put("amount", amount).put("kind", kind).put("accountId", accountId)
        .put("categoryId", categoryId).put("currency", currency).put("page", page).put("offset", offset)
        .put("message", message).toString()

    fun edit(key: String) {
        // Every key press clears the message, including keys that change nothing.
        message = null
        when {
            // Switching kind drops the category and returns to the first page; pressing the
            // current kind does nothing.
            key == "expense" || key == "income" -> if (kind != key) {
                kind = key
                categoryId = null
                page = "main"
                offset = 0
            }
            key == "clear" -> amount = "0"
            // Example: "5" becomes empty and so "0", and "1." becomes "1".
            key == "delete" -> amount = amount.dropLast(1).ifEmpty { "0" }
            key == "." -> if (CurrencyCode.valueOf(currency).minorUnitScale > 0 && !amount.contains('.')) {
                amount = "$amount."
            }
            // Accepts one- or two-digit keys such as "00".
            key.matches(Regex("[0-9]{1,2}")) -> {
                val scale = CurrencyCode.valueOf(currency).minorUnitScale
                // After the decimal point, only as many digits as the currency's minor unit allows are taken.
                val token = if (!amount.contains('.')) key else key.take((scale - amount.substringAfter('.').length).coerceAtLeast(0))
                // Example: the amount is "1.5" with scale 2 and the key is "00". Only 2 minus 1,
                // so one "0", is kept, giving "1.50".
                val raw = if (amount == "0") token else amount + token
                // An amount over 38 digits, or with more fraction digits than the scale, is
                // dropped and the press is ignored.
                if (raw.count(Char::isDigit) <= 38 && (!raw.contains('.') || raw.substringAfter('.').length <= scale)) {
                    // Example: "0." plus "5" gives "0.5", trimmed to ".5", then padded back to
                    // "0.5"; "0" plus "00" trims to "0".
                    amount = raw.trimStart('0').ifEmpty { "0" }.let { if (it.startsWith('.')) "0$it" else it }
                }
            }
        }
    }

    companion object {
        /**
         * Throws if id, amount, kind or currency is missing or invalid; page defaults to "main"
         * and offset to 0.
         */
        fun parse(text: String): WidgetDraft {
            val json = JSONObject(text)
            // Missing, empty or literal "null" values are read as null.
            fun nullable(name: String): String? = json.optString(name).takeIf { it.isNotEmpty() && it != "null" }
            return WidgetDraft(
                UUID.fromString(json.getString("id")).toString(),
                json.getString("amount"),
                json.getString("kind"),
                nullable("accountId"),
                nullable("categoryId"),
                CurrencyCode.valueOf(json.getString("currency")).name,
                json.optString("page", "main"),
                json.optInt("offset"),
                nullable("message"),
            )
        }
    }
}
