/*
 * Inserts rows into a SQLite database through compiled statements cached by SQL text, so repeated
 * inserts with the same columns reuse one statement. insert turns ContentValues into an INSERT and
 * passes it to execute, which binds and runs it. close releases the cached statements but leaves
 * the database open for its owner.
 */
package com.pridavio.monaura.core.database.backup

import android.content.ContentValues
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import java.io.Closeable
import java.util.LinkedHashMap

internal class BackupInsertSession(
    private val database: SupportSQLiteDatabase,
) : Closeable {
    private val statements =
        LinkedHashMap<String, SupportSQLiteStatement>(16, .75f, true)

    fun insert(table: String, values: ContentValues) {
        // Sorting makes one column set always yield one SQL string, whatever order the values were
        // put in, so the cache hits.
        val keys = values.keySet().sorted()
        execute(
            "INSERT INTO $table (${keys.joinToString(",") { "`$it`" }}) " +
                "VALUES (${keys.joinToString(",") { "?" }})",
            keys.map { values.get(it) }.toTypedArray(),
        )
    }

    fun execute(sql: String, args: Array<Any?>) {
        // Access-ordered cache: the least recently used statement is evicted past 16 entries.
        val statement =
            statements[sql] ?: database.compileStatement(sql).also {
                statements[sql] = it
                // The new statement was just put last, so first() is never the one being added.
                if (statements.size > 16) statements.remove(statements.keys.first())?.close()
            }
        statement.clearBindings()
        args.forEachIndexed { index, value ->
            val position = index + 1
            // Float widens to double, other numbers bind as long, Boolean as 1 or 0, anything else
            // as its string.
            when (value) {
                null -> statement.bindNull(position)
                is ByteArray -> statement.bindBlob(position, value)
                is Double -> statement.bindDouble(position, value)
                is Float -> statement.bindDouble(position, value.toDouble())
                is Number -> statement.bindLong(position, value.toLong())
                is Boolean -> statement.bindLong(position, if (value) 1 else 0)
                else -> statement.bindString(position, value.toString())
            }
        }
        statement.executeInsert()
    }

    override fun close() {
        statements.values.forEach(SupportSQLiteStatement::close)
        statements.clear()
    }
}
