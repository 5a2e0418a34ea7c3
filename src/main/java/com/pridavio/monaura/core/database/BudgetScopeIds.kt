/*
 * Converts scope id lists to and from a JSON array string for Room, and rejects blank or repeated
 * ids in both directions.
 */
package com.pridavio.monaura.core.database

import androidx.room.TypeConverter
import org.json.JSONArray
import org.json.JSONObject

class BudgetScopeIds {
    @TypeConverter
    fun toJson(ids: List<String>): String = encode(ids)
    @TypeConverter
    fun fromJson(value: String): List<String> = decode(value)

    companion object {
        fun encode(ids: List<String>): String {
            // Sorting makes ["b","a"] and ["a","b"] encode to the same string, and a blank or
            // duplicate id throws IllegalArgumentException.
            require(ids.none(String::isBlank) && ids.distinct().size == ids.size) { "invalid_budget_scope_ids" }
            return JSONArray(ids.sorted()).toString()
        }

        fun decode(value: String): List<String> {
            val array = JSONArray(value)
            return buildList(array.length()) {
                for (index in 0 until array.length()) {
                    // A non-string element such as a number becomes null here and fails the check
                    // below.
                    val id = array.get(index) as? String
                    require(!id.isNullOrBlank()) { "invalid_budget_scope_ids" }
                    add(id)
                }
            }.also { ids -> require(ids.distinct().size == ids.size) { "duplicate_budget_scope_id" } }
        }

        // Returns the id as a quoted, escaped JSON string literal.
        fun token(id: String): String = JSONObject.quote(id)
    }
}
