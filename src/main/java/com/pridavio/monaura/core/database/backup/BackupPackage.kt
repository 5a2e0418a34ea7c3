/*
 * Reads and writes Monaura backup files, and restores them in two steps: first into a separate
 * candidate database, then into the live database. `write` emits the records through
 * `BackupEnvelope.Writer` in this order: a type 1 header, ledger records from
 * `BackupLedgerAdapter`, optional resource records from `BackupExtras`, and last a type 11
 * verification summary. `prepare` reads a file back and validates each record. It spools ledger
 * records to disk, builds a fresh database in its own directory, and checks that the rebuilt data
 * reproduces the stored summary. `replace` must run after `prepare`; in one transaction it copies
 * the candidate's tables over the live ones, coordinating resource files through `BackupSwitch`.
 */
package com.pridavio.monaura.core.database.backup

import android.content.Context
import android.database.Cursor
import androidx.room.withTransaction
import com.pridavio.monaura.core.database.LedgerWriter
import com.pridavio.monaura.core.database.MonauraDatabase
import com.pridavio.monaura.core.domain.BackupRecoveryRequiredException
import com.pridavio.monaura.core.domain.BackupReport
import com.pridavio.monaura.core.model.Money
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object BackupPackage {
    /**
     * The target directory must not exist yet. On success the returned candidate owns the opened
     * database and the directory. On any failure both are closed and deleted before the error is
     * rethrown.
     */
    suspend fun prepare(context: Context, file: File, password: String?, directory: File): BackupCandidate = withContext(Dispatchers.IO) {
        require(!directory.exists()) { "backup_invalid" }
        check(directory.mkdirs())
        // Ledger records are spooled here as a type byte, an int length and the raw bytes. The
        // candidate database is created only after the whole stream, including the verification
        // record, has been read and accepted.
        val records = File(directory, "records.bin")
        var header: JSONObject? = null
        var expected: JSONObject? = null
        // Starts at 0 so the first ledger record may have any type from 2 to 7.
        var lastLedger = 0
        val extras = BackupExtras(context, File(directory, "resources"))
        var candidate: MonauraDatabase? = null
        try {
            DataOutputStream(records.outputStream().buffered()).use { output ->
                BackupEnvelope.read(file, password) { type, data ->
                    // The header record (type 1) must come first.
                    if (header == null) require(type == 1) { "backup_invalid" }
                    // Resource records (types 8-10) are only allowed in format 9 backups.
                    if (type in 8..10) {
                        // A resource record is accepted only after a format 9 header and before
                        // the type 11 record. These requires have no message, so a failure
                        // surfaces as a plain `IllegalArgumentException`.
                        val current = header
                        require(
                            current?.getInt("formatVersion") == 9 &&
                                expected == null,
                        )
                        extras.consume(type, data)
                        // Resource payloads skip the JSON parsing below.
                        return@read
                    }
                    val text = StrictBackupJSON.utf8(data)
                    StrictBackupJSON.validate(text)
                    val json = JSONObject(text)
                    // A type missing from the schema table fails here through `requireNotNull`,
                    // before the branches below.
                    BackupSchema.validate(requireNotNull(BackupSchema.recordTypes[type]), json)
                    if (type == 1) {
                        // The `header == null` check rejects a second header record.
                        require(
                            header == null &&
                                json.getString("format") == "monaura.backup" &&
                                json.getInt("formatVersion") in setOf(8, 9) &&
                                json.getString("sourcePlatform") in setOf("ios", "android", "harmonyos"),
                        ) { "backup_version" }
                        BackupLedgerAdapter.validateId(json.getString("backupId"))
                        BackupLedgerAdapter.timestamp(json.getString("createdAt"))
                        // List equality compares order as well as content. A format 8 header must
                        // declare exactly `["ledger"]`; a format 9 header must declare exactly
                        // `BackupExtras.capabilities`.
                        require(
                            BackupLedgerAdapter.strings(json.getJSONArray("requiredCapabilities")) ==
                                if (json.getInt("formatVersion") == 8) listOf("ledger") else BackupExtras.capabilities,
                        ) { "backup_version" }
                        header = json
                    } else if (type in 2..7) {
                        // Ledger records are spooled to disk in non-decreasing type order.
                        require(type >= lastLedger && expected == null && extras.values == null)
                        lastLedger = type
                        output.writeByte(type)
                        output.writeInt(data.size)
                        output.write(data)
                    } else if (type == 11) {
                        // Closes out any pending resource before the summary is stored; a second
                        // type 11 record is rejected.
                        extras.finishResource()
                        require(expected == null)
                        expected = json
                    } else {
                        error("backup_invalid")
                    }
                }
            }
            val saved = header
            val verification = expected
            // A stream that ends without a header or without a verification record is rejected.
            require(saved != null && verification != null) { "backup_invalid" }
            // A format 9 backup that carried no resource records is rejected.
            require(saved.getInt("formatVersion") == 8 || extras.values != null) { "backup_invalid" }
            val database = MonauraDatabase.create(context, false, File(directory, "store.sqlite").absolutePath)
            candidate = database
            database.withTransaction {
                val raw = database.openHelper.writableDatabase
                // Foreign-key checks are deferred to commit, so rows can be inserted in spool
                // order even when one references a row inserted later. Any violation left at
                // commit still fails the transaction.
                raw.execSQL("PRAGMA defer_foreign_keys=ON")
                BackupInsertSession(raw).use { session ->
                    DataInputStream(records.inputStream().buffered()).use { input ->
                        while (input.available() > 0) {
                            val type = input.readUnsignedByte()
                            val size = input.readInt()
                            // Caps each allocation at 1048576 bytes and rejects empty records.
                            require(size in 1..1048576)
                            val data = ByteArray(size)
                            input.readFully(data)
                            BackupLedgerAdapter.insert(raw, type, JSONObject(StrictBackupJSON.utf8(data)), session)
                        }
                    }
                }
                // Resources are restored into the candidate inside the same transaction as the
                // ledger rows.
                if (extras.values != null) {
                    extras.prepareForRestore(raw, saved.getString("sourcePlatform"))
                    extras.bind(raw)
                }
            }
            val writer = LedgerWriter(database)
            writer.rebuildBackupCandidate()
            // The candidate's recomputed summary must match the type 11 record; otherwise the
            // restore fails with `backup_verification`.
            require(BackupPackage.equivalent(BackupPackage.verification(database), verification)) { "backup_verification" }
            // The extras are handed over only when resources were actually present.
            return@withContext BackupCandidate(database, directory, saved, verification, extras.takeIf { it.values != null })
        } catch (error: Throwable) {
            // Catching `Throwable` means cancellation also triggers this cleanup before it
            // propagates.
            extras.close()
            candidate?.close()
            directory.deleteRecursively()
            throw error
        }
    }

    suspend fun write(context: Context, database: MonauraDatabase, file: File, password: String?, platform: String = "android", includeExtras: Boolean = true): BackupReport = withContext(Dispatchers.IO) {
        try {
            // The header, ledger records, resources and verification summary are all produced
            // inside one Room transaction.
            BackupEnvelope.Writer(file, password).use { writer ->
                database.withTransaction {
                    // These header fields mirror what `prepare` checks: version 9 with the extras
                    // capabilities, or version 8 with only `ledger`.
                    writer.append(
                        1,
                        JSONObject()
                            .put("format", "monaura.backup")
                            .put("formatVersion", if (includeExtras) 9 else 8)
                            .put("backupId", UUID.randomUUID().toString())
                            .put("createdAt", BackupLedgerAdapter.instant(System.currentTimeMillis()))
                            .put("sourcePlatform", platform)
                            .put("sourceAppVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "")
                            .put("requiredCapabilities", JSONArray(if (includeExtras) BackupExtras.capabilities else listOf("ledger")))
                            .toString().toByteArray(),
                    )
                    BackupLedgerAdapter.export(database.openHelper.readableDatabase, writer::append)
                    val report = if (
                        includeExtras
                    ) {
                        BackupExtras.export(context, database.openHelper.readableDatabase, writer)
                    } else {
                        BackupReport()
                    }
                    // The summary goes last, after every record it describes. `finish` runs before
                    // the writer is closed.
                    writer.append(11, BackupPackage.verification(database).toString().toByteArray())
                    writer.finish()
                    report
                }
            }
        } catch (error: Throwable) {
            // A partially written file is removed on any failure.
            file.delete()
            throw error
        }
    }

    /**
     * Builds row counts for five tables plus soft-deleted transactions, and one balance per
     * account. Each balance sums the `accountAmountDecimal` text of that account's non-deleted
     * transactions as `BigDecimal`.
     */
    suspend fun verification(database: MonauraDatabase): JSONObject {
        val raw = database.openHelper.readableDatabase
        val counts = JSONObject()
        listOf(
            "accounts" to "accounts",
            "categories" to "categories",
            "tags" to "tags",
            "transactions" to "transactions",
            "budgets" to "budgets",
        ).forEach { (key, table) ->
            raw.query("SELECT COUNT(*) FROM $table").use {
                // `COUNT(*)` always yields exactly one row.
                it.moveToFirst()
                counts.put(key, it.getLong(0))
            }
        }
        raw.query("SELECT COUNT(*) FROM transactions WHERE isSoftDeleted=1").use {
            it.moveToFirst()
            counts.put("deletedTransactions", it.getLong(0))
        }
        val totals = mutableMapOf<String, BigDecimal>()
        raw.query("SELECT accountId,accountAmountDecimal FROM transactions WHERE isSoftDeleted=0").use {
            while (it.moveToNext()) {
                // Sums are keyed by the account id exactly as stored; lowercasing happens only in
                // the output.
                totals[it.getString(0)] = totals.getOrDefault(it.getString(0), BigDecimal.ZERO) + BigDecimal(it.getString(1))
            }
        }
        val balances = JSONArray()
        // Sorting by id gives a stable order. An account with no live transactions still appears,
        // with a total of zero.
        database.ledgerDao().allAccounts().sortedBy { it.id }.forEach { account ->
            val money = Money.from(totals.getOrDefault(account.id, BigDecimal.ZERO))
            balances.put(
                JSONObject()
                    .put("accountId", account.id.lowercase())
                    .put("currencyCode", account.currencyCode)
                    .put("amount", money.toBigDecimal().stripTrailingZeros().toPlainString()),
            )
        }
        return JSONObject().put("counts", counts).put("balances", balances)
    }

    /**
     * Counts must have identical key sets and values. Balances must have the same length, and each
     * actual entry must find an expected entry with the same `accountId`, currency and amount
     * text; order is ignored. Amounts compare as strings, so "10" and "10.0" differ. With
     * duplicate expected ids, `associateBy` keeps the last one.
     */
    fun equivalent(actual: JSONObject, expected: JSONObject): Boolean {
        val actualCounts = actual.getJSONObject("counts")
        val expectedCounts = expected.getJSONObject("counts")
        if (actualCounts.keys().asSequence().toSet() != expectedCounts.keys().asSequence().toSet()) return false
        if (actualCounts.keys().asSequence().any { actualCounts.getLong(it) != expectedCounts.getLong(it) }) return false
        val actualBalances = actual.getJSONArray("balances")
        val expectedBalances = expected.getJSONArray("balances")
        if (actualBalances.length() != expectedBalances.length()) return false
        val expectedByAccount = (0 until expectedBalances.length())
            .map { expectedBalances.getJSONObject(it) }
            .associateBy { it.getString("accountId") }
        return (0 until actualBalances.length()).all { index ->
            val value = actualBalances.getJSONObject(index)
            expectedByAccount[value.getString("accountId")]?.let {
                value.getString("currencyCode") == it.getString("currencyCode") && value.getString("amount") == it.getString("amount")
            } == true
        }
    }

    suspend fun replace(database: MonauraDatabase, candidate: BackupCandidate, beforeCommit: () -> Unit = {}) = withContext(Dispatchers.IO) {
        // Resource switching is prepared before the transaction begins; `recover` runs first
        // against the live database.
        candidate.extras?.let {
            BackupSwitch.recover(it.context, database.openHelper.writableDatabase)
            BackupSwitch.prepare(it, candidate.database.openHelper.readableDatabase)
        }
        try {
            database.withTransaction {
                val raw = database.openHelper.writableDatabase
                val source = candidate.database.openHelper.readableDatabase
                // Deferral is needed because children are deleted first and parents are copied
                // first within one transaction.
                raw.execSQL("PRAGMA defer_foreign_keys=ON")
                listOf(
                    "transaction_tags",
                    "transactions",
                    "ledger_daily_summaries",
                    "budgets",
                    "categories",
                    "tags",
                    "accounts",
                ).forEach {
                    raw.execSQL("DELETE FROM $it")
                }
                listOf(
                    "accounts",
                    "categories",
                    "tags",
                    "transactions",
                    "budgets",
                    "ledger_daily_summaries",
                    "transaction_tags",
                ).forEach { table ->
                    source.query("SELECT * FROM $table").use { rows ->
                        val columns = rows.columnNames
                        // Columns come from the candidate table itself and are quoted with
                        // backticks. Each value is bound by its cursor type at position `index +
                        // 1`, because statement bindings start at 1.
                        val sql = "INSERT INTO $table (${columns.joinToString(",") { "`$it`" }}) " +
                            "VALUES (${columns.joinToString(",") { "?" }})"
                        raw.compileStatement(sql).use { statement ->
                            while (rows.moveToNext()) {
                                statement.clearBindings()
                                columns.indices.forEach { index ->
                                    when (rows.getType(index)) {
                                        Cursor.FIELD_TYPE_NULL -> statement.bindNull(index + 1)
                                        Cursor.FIELD_TYPE_INTEGER -> statement.bindLong(index + 1, rows.getLong(index))
                                        Cursor.FIELD_TYPE_FLOAT -> statement.bindDouble(index + 1, rows.getDouble(index))
                                        Cursor.FIELD_TYPE_BLOB -> statement.bindBlob(index + 1, rows.getBlob(index))
                                        else -> statement.bindString(index + 1, rows.getString(index))
                                    }
                                }
                                statement.executeInsert()
                            }
                        }
                    }
                }
                // Resources are switched while the transaction is still open. `beforeCommit` then
                // runs last, so an exception from it rolls back every copied row.
                candidate.extras?.let { BackupSwitch.apply(it.context, true) }
                beforeCommit()
            }
        } catch (error: Throwable) {
            candidate.extras?.let {
                // If undoing the resource switch fails, `BackupRecoveryRequiredException` replaces
                // the original error and `finish` is not reached.
                BackupSwitch.mark(it.context, false)
                try {
                    BackupSwitch.apply(it.context, false)
                } catch (recovery: Throwable) {
                    throw BackupRecoveryRequiredException(recovery)
                }
                BackupSwitch.finish(it.context, false)
            }
            throw error
        }
        // Writes went through raw SQL rather than DAOs, so Room is told to recheck table versions
        // and notify observers.
        candidate.extras?.let { BackupSwitch.finish(it.context, true) }
        database.invalidationTracker.refreshVersionsAsync()
    }
}
