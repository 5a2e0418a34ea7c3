/*
 * Checks decoded backup records against a fixed table of field types held as JSON. validate
 * rejects unknown and missing fields and hands each value to valueType. valueType checks scalars,
 * arrays and maps, and calls back into validate for nested record types, passing a depth count
 * down both ways. A failure is always an exception, so callers get either a normal return or a
 * throw.
 */
package com.pridavio.monaura.core.database.backup

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

internal object BackupSchema {
    /**
     * In the type strings, a trailing ? means the field may be absent or null, and [X] is an array
     * of X. [String: Int] is an object of integers, and any other name is a nested record from
     * this table.
     */
    private val shapes = JSONObject("""{"BackupAccount":{"id":"String","storedName":"String","systemIdentifier":"String?","type":"String","currencyCode":"String","icon":"String","color":"String","isArchived":"Bool","sortOrder":"Int","includeInTotalAssets":"Bool","creditLimit":"String?","billingDay":"Int?","paymentDay":"Int?","lastFourDigits":"String?","createdAt":"String?","updatedAt":"String?"},"BackupCategory":{"id":"String","storedName":"String","systemIdentifier":"String?","transactionType":"String","parentCategoryId":"String?","icon":"String","color":"String","sortOrder":"Int","isDeleted":"Bool","isArchived":"Bool","isBuiltIn":"Bool","createdAt":"String?","updatedAt":"String?"},"BackupTag":{"id":"String","name":"String","color":"String","sortOrder":"Int","isDeleted":"Bool","createdAt":"String?","updatedAt":"String?"},"BackupTransaction":{"id":"String","amount":"String","kind":"String","currencyCode":"String","status":"String","deletedAt":"String?","aggregationTimeZoneIdentifier":"String","timestamp":"String","createdAt":"String","updatedAt":"String","note":"String","isExcludedFromStatistics":"Bool","isExcludedFromBudget":"Bool","accountId":"String","counterpartyAccountId":"String?","transferGroupId":"String?","settlementTransactionId":"String?","accountCurrencyCode":"String","accountAmount":"String","categoryId":"String?","tagIds":"[String]"},"BackupBudget":{"id":"String","name":"String","amount":"String","currencyCode":"String","color":"String","accountScope":"String","accountIds":"[String]","categoryScope":"String","categoryIds":"[String]","includeDescendants":"Bool","period":"String","timeZoneIdentifier":"String","status":"String","alertThreshold":"String","isAlertEnabled":"Bool","customStartDate":"String?","customEndDate":"String?","notes":"String?","sortOrder":"Int","createdAt":"String?","updatedAt":"String?"},"BackupManifest":{"backupId":"String","createdAt":"String","sourcePlatform":"String","sourceAppVersion":"String","format":"String","formatVersion":"Int","requiredCapabilities":"[String]"},"BackupBalance":{"accountId":"String","currencyCode":"String","amount":"String"},"BackupVerification":{"counts":"[String: Int]","balances":"[BackupBalance]"}}""")
    /**
     * Maps numeric record kinds to shape names. Kinds without an entry have no shape here.
     */
    val recordTypes = mapOf(1 to "BackupManifest", 2 to "BackupAccount", 3 to "BackupCategory", 4 to "BackupTag", 5 to "BackupTransaction", 7 to "BackupBudget", 11 to "BackupVerification")

    fun validate(type: String, row: JSONObject, depth: Int = 0) {
        // A depth above 32 fails before any lookup, which bounds the recursion. An unknown type
        // name makes getJSONObject throw.
        require(depth <= 32); val shape = shapes.getJSONObject(type)
        for (key in row.keys().asSequence()) if (!shape.has(key)) throw IllegalArgumentException("backup_unknown_field")
        for (key in shape.keys().asSequence()) {
            val fieldType = shape.getString(key)
            // Optional fields pass when absent or JSON null. Required ones fail with
            // backup_missing_field in either case.
            if (fieldType.endsWith("?") && (!row.has(key) || row.isNull(key))) continue
            if (!row.has(key) || row.isNull(key)) throw IllegalArgumentException("backup_missing_field")
            valueType(fieldType.removeSuffix("?"), row[key], depth + 1)
        }
    }

    private fun valueType(typeName: String, value: Any, depth: Int) {
        when {
            typeName == "String" -> require(value is String)
            typeName == "Bool" -> require(value is Boolean)
            // Any whole finite number counts, so 3.0 passes and 3.5 fails.
            typeName == "Int" -> require(value is Number && value.toDouble().let { it.isFinite() && it == floor(it) })
            // This case must come before the generic [ branch, which would otherwise treat it as
            // an array of String: Int.
            typeName == "[String: Int]" -> { require(value is JSONObject); value.keys().forEach { valueType("Int", value[it], depth + 1) } }
            // Arrays are capped at 100,000 items. The inner type is the text between the brackets:
            // for example, [BackupBalance] gives BackupBalance, which reaches the record branch.
            typeName.startsWith("[") -> { require(value is JSONArray && value.length() <= 100_000); val inner = typeName.substring(1, typeName.length - 1); repeat(value.length()) { valueType(inner, value[it], depth + 1) } }
            else -> { require(value is JSONObject); validate(typeName, value, depth) }
        }
    }
}
