/*
 * Turns rows of five tables into JSON backup records and turns such records back into rows. export
 * reads each table in a fixed order and drops internal columns. It renames decimal and status
 * columns, turns millisecond columns into UTC text, lowercases ids, and hands each record with its
 * kind number to emit. insert does the reverse: it finds the table from the kind and checks ids,
 * amounts, zones and budget identity. It restores the column names, fills in internal columns,
 * writes through the database or a BackupInsertSession, then adds tag link rows.
 */
package com.pridavio.monaura.core.database.backup

import android.content.ContentValues
import android.database.Cursor
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pridavio.monaura.core.database.BudgetScopeIds
import com.pridavio.monaura.core.model.BudgetNamePolicy
import com.pridavio.monaura.core.model.CurrencyCode
import java.io.Closeable
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object BackupLedgerAdapter {
    /**
     * Always prints milliseconds and a literal Z, so epoch 0 becomes "1970-01-01T00:00:00.000Z";
     * timestamp accepts only text in exactly this form.
     */
    private val instantFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)
    /**
     * Only the canonical form passes: "1.5" matches, while "1.50", "01" and "1." do not.
     */
    private val decimalPattern = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]*[1-9])?")
    private val budgetColor = Regex("#[0-9A-Fa-f]{6}")

    // Each table is paired with the record kind at the same position.
    private val tables = listOf("accounts", "categories", "tags", "transactions", "budgets")
    /**
     * insert finds the table by looking up a kind's index here, so an unknown kind fails before
     * any column is read.
     */
    private val kinds = listOf(2, 3, 4, 5, 7)

    /**
     * export applies this map; insert inverts it, so a record's "amount" goes back to
     * amountDecimal.
     */
    private val rename = mapOf(
        "amountDecimal" to "amount",
        "accountAmountDecimal" to "accountAmount",
        "statusCode" to "status",
        "creditLimitDecimal" to "creditLimit"
    )

    /**
     * Never exported; for accounts and transactions, insert writes default values for the first
     * four itself.
     */
    private val omitted = setOf(
        "cachedBalanceDecimal",
        "sortKey",
        "isSoftDeleted",
        "attachmentPathsJson",
        "customIconPath",
        "cardCoverImagePath"
    )

    /**
     * Stored as integers; any nonzero value is exported as true.
     */
    private val booleans = setOf(
        "isArchived",
        "includeInTotalAssets",
        "isDeleted",
        "isBuiltIn",
        "isExcludedFromStatistics",
        "isExcludedFromBudget",
        "includeDescendants",
        "isAlertEnabled"
    )

    fun export(db: SupportSQLiteDatabase, emit: (Int, ByteArray) -> Unit) {
        tables.forEachIndexed { index, table ->
            val ordered = if (table == "transactions") mapOf("tagIds" to OrderedReferences(db, "transaction_tags", "transactionId", "tagId")) else emptyMap()
            try {
                db.query("SELECT * FROM $table ORDER BY id").use { cursor ->
                    while (cursor.moveToNext()) {
                        val row = JSONObject()
                        for (i in cursor.columnNames.indices) {
                            val name = cursor.columnNames[i]
                            if (name in omitted) continue
                            // rename wins over the suffix rule: "createdAtEpochMillis" becomes
                            // "createdAt", while "amountDecimal" becomes "amount".
                            val key = rename[name] ?: if (name.endsWith("EpochMillis")) name.removeSuffix("EpochMillis") else name
                            val value = when {
                                cursor.isNull(i) -> JSONObject.NULL
                                name.endsWith("EpochMillis") -> instant(cursor.getLong(i))
                                name == "accountIds" || name == "categoryIds" -> JSONArray(BudgetScopeIds.decode(cursor.getString(i)).map { it.lowercase() })
                                name in booleans -> cursor.getInt(i) != 0
                                // Canonicalised, then checked: "12.500" becomes "12.5" and "0.00"
                                // becomes "0", while more than 38 digits throws.
                                name in setOf("amountDecimal", "accountAmountDecimal", "creditLimitDecimal", "alertThreshold") -> canonical(cursor.getString(i)).also { decimal(it) }
                                cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                                cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                                else -> cursor.getString(i).let { if (name.endsWith("Id")) it.lowercase() else it }
                            }
                            row.put(key, value)
                        }
                        // A budget with an invalid name or colour aborts the whole export instead
                        // of being skipped.
                        if (table == "budgets") validateBudgetIdentity(row)
                        // The raw id is kept for forOwner because both cursors are sorted by the
                        // stored value, not the lowercased one.
                        val id = row.getString("id")
                        row.put("id", id.lowercase())
                        ordered.forEach { (key, references) -> row.put(key, references.forOwner(id)) }
                        emit(kinds[index], row.toString().toByteArray())
                    }
                }
            } finally {
                // The tag cursor is closed even when emit or validation throws.
                ordered.values.forEach(OrderedReferences::close)
            }
        }
    }

    fun instant(millis: Long): String = instantFormatter.format(Instant.ofEpochMilli(millis))

    /**
     * The round trip rejects any text that parses but is not the exact form instant prints, such
     * as text with no millisecond part.
     */
    fun timestamp(value: String): Long {
        val parsed = Instant.parse(value)
        require(instant(parsed.toEpochMilli()) == value) {
            "backup_time"
        }
        return parsed.toEpochMilli()
    }

    /**
     * Also rejects "-0" and more than 38 digits; positive requires a value above zero; a currency
     * caps the scale, so "1.234" fails for a currency whose minorUnitScale is 2.
     */
    fun decimal(value: String, currency: String? = null, positive: Boolean = false): BigDecimal {
        if (!decimalPattern.matches(value) || value == "-0" || value.count(Char::isDigit) > 38) {
            throw IllegalArgumentException("backup_amount")
        }
        val amount = BigDecimal(value)
        require(!positive || amount.signum() > 0) {
            "backup_amount"
        }
        if (currency != null) require(amount.scale() <= CurrencyCode.valueOf(currency).minorUnitScale) {
            "backup_amount"
        }
        return amount
    }

    private fun validateBudgetIdentity(row: JSONObject) {
        val name = row.getString("name")
        if (
            !BudgetNamePolicy.isValid(name) ||
            !budgetColor.matches(row.getString("color"))
        ) {
            throw IllegalArgumentException("backup_budget")
        }
    }

    /**
     * toPlainString keeps "100" from becoming "1E+2" after zeros are stripped.
     */
    fun canonical(value: String): String = BigDecimal(value).stripTrailingZeros().toPlainString()

    /**
     * UUID.toString prints lowercase, so an uppercase or non-canonical id is rejected.
     */
    fun validateId(id: String) {
        require(UUID.fromString(id).toString() == id) {
            "backup_id"
        }
    }

    fun insert(db: SupportSQLiteDatabase, kind: Int, row: JSONObject) {
        insert(db, kind, row, session = null)
    }

    internal fun insert(db: SupportSQLiteDatabase, kind: Int, row: JSONObject, session: BackupInsertSession?) {
        if (kind == 7) validateBudgetIdentity(row)
        // A kind not in kinds gives -1 and fails the require.
        val table = tables[kinds.indexOf(kind).also { require(it >= 0) }]
        validateId(row.getString("id"))
        val reverse = rename.entries.associate { (key, value) -> value to key }
        val values = ContentValues()
        val excluded = setOf("tagIds", "accountIds", "categoryIds")
        row.keys().forEach { column ->
            if (column in excluded) return@forEach
            // Budgets keep "status" because the reverse map would send it to statusCode; the seven
            // time names get the EpochMillis suffix back.
            val target = (if (table == "budgets" && column == "status") "status" else reverse[column]) ?: if (column in setOf("timestamp", "createdAt", "updatedAt", "deletedAt", "postedAt", "customStartDate", "customEndDate")) "${column}EpochMillis" else column
            val value = row.get(column)
            if (value == JSONObject.NULL) {
                values.putNull(target)
            } else {
                when {
                    target.endsWith("EpochMillis") -> values.put(target, timestamp(value.toString()))
                    value is Boolean -> values.put(target, value)
                    // Numbers are stored as their string form.
                    value is Number -> values.put(target, value.toString())
                    else -> values.put(target, value.toString())
                }
            }
        }
        if (table == "accounts") {
            values.put("cachedBalanceDecimal", "0")
            // Checked only when present and not null, against the account's own currency scale.
            row.optString("creditLimit").takeIf { it.isNotEmpty() && it != "null" }?.let {
                decimal(it, row.getString("currencyCode"))
            }
        }
        if (table == "transactions") {
            listOf("transferGroupId", "counterpartyAccountId", "settlementTransactionId").forEach {
                if (!row.isNull(it)) validateId(row.getString(it))
            }
            decimal(row.getString("accountAmount"), row.getString("accountCurrencyCode"))
            // sortKey is the uppercased id.
            values.put("sortKey", row.getString("id").uppercase())
            // Soft deletion follows from whether deletedAt is set.
            values.put("isSoftDeleted", !row.isNull("deletedAt"))
            values.put("attachmentPathsJson", "[]")
            decimal(row.getString("amount"), row.getString("currencyCode"), positive = true)
            // Rejects unknown time zone identifiers.
            ZoneId.of(row.getString("aggregationTimeZoneIdentifier"))
        }
        if (table == "budgets") {
            decimal(row.getString("amount"), row.getString("currencyCode"), positive = true)
            ZoneId.of(row.getString("timeZoneIdentifier"))
            // Each scope array must hold distinct strings before it is encoded.
            values.put("accountIds", BudgetScopeIds.encode(strings(row.getJSONArray("accountIds"))))
            values.put("categoryIds", BudgetScopeIds.encode(strings(row.getJSONArray("categoryIds"))))
        }
        if (session == null) {
            // With CONFLICT_ABORT, a row whose key already exists is not written.
            db.insert(table, android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT, values)
        } else {
            session.insert(table, values)
        }
        // Tag links are written after their transaction row; duplicate tag ids were already
        // rejected by strings.
        if (table == "transactions") strings(row.getJSONArray("tagIds")).forEach {
            val sql = "INSERT INTO transaction_tags(transactionId,tagId) VALUES(?,?)"
            val bindings = arrayOf<Any?>(row.getString("id"), it)
            if (session == null) {
                db.execSQL(sql, bindings)
            } else {
                session.execute(sql, bindings)
            }
        }
    }

    /**
     * Any element that is not a string fails with backup_reference, and any repeat fails with
     * backup_duplicate; an empty array gives an empty list.
     */
    fun strings(array: JSONArray): List<String> = (0 until array.length()).map {
        val value = array.get(it)
        require(value is String) {
            "backup_reference"
        }
        value
    }.also {
        require(it.distinct().size == it.size) {
            "backup_duplicate"
        }
    }

    // Walks a cursor sorted by owner id alongside owners visited in ascending id order.
    private class OrderedReferences(db: SupportSQLiteDatabase, table: String, key: String, value: String) : Closeable {
        /**
         * Sorting by owner and then tag makes each owner's tags arrive in ascending order.
         */
        private val cursor = db.query("SELECT $key,$value FROM $table ORDER BY $key,$value")
        private var ready = cursor.moveToFirst()

        /**
         * Callers must pass ids in ascending order. With owners a, a, c in the cursor,
         * forOwner("b") returns an empty array and leaves the cursor at c, ready for a later call.
         */
        fun forOwner(id: String): JSONArray {
            val result = JSONArray()
            while (ready && cursor.getString(0) < id) ready = cursor.moveToNext()
            while (ready && cursor.getString(0) == id) {
                result.put(cursor.getString(1).lowercase())
                ready = cursor.moveToNext()
            }
            return result
        }

        /**
         * Closes the single cursor that all forOwner calls share.
         */
        override fun close() = cursor.close()
    }
}
