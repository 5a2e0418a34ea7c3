/*
 * Declares the Room database over the ledger entities, converting budget scope ids through
 * BudgetScopeIds and exposing all access through one DAO. The create factory builds it on the
 * application context and, unless seeding is turned off, fills a newly created database with
 * ledger defaults in the base currency loaded at that moment.
 */
package com.pridavio.monaura.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        AccountEntity::class,
        CategoryEntity::class,
        TagEntity::class,
        TransactionEntity::class,
        TransactionTagCrossRef::class,
        LedgerDailySummaryEntity::class,
        BudgetEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
@TypeConverters(BudgetScopeIds::class)
abstract class MonauraDatabase : RoomDatabase() {
    abstract fun ledgerDao(): LedgerDao

    companion object {
        fun create(
            context: Context,
            seedDefaults: Boolean = true,
            name: String = "monaura.db",
        ): MonauraDatabase {
            val appContext = context.applicationContext
            val builder = Room.databaseBuilder(
                appContext,
                MonauraDatabase::class.java,
                name,
            )
            if (seedDefaults) {
                builder.addCallback(object : Callback() {
                    // Room calls onCreate only when the database file is first created, so an
                    // existing database is never reseeded.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        val currency = AndroidCurrencyRepository(context).load().baseCurrency
                        LedgerDefaults.create(db, currency)
                    }
                })
            }
            return builder.build()
        }
    }
}
