/*
 * Seeds a new ledger database with one cash account in the given currency and the income and
 * expense categories from SystemDefaultCatalog, using raw SQL. Every row gets the same timestamp
 * and its own color from randomTagColor. Category ids are generated before any insert, so a child
 * row can point at its parent's id.
 */
package com.pridavio.monaura.core.database

import androidx.sqlite.db.SupportSQLiteDatabase
import com.pridavio.monaura.core.domain.SystemDefaultCatalog
import com.pridavio.monaura.core.domain.randomTagColor
import com.pridavio.monaura.core.model.CurrencyCode
import java.util.UUID

object LedgerDefaults {
    fun create(db: SupportSQLiteDatabase, currency: CurrencyCode) {
        // One clock reading serves as both the created and the updated time for every row.
        val now = System.currentTimeMillis()
        // The account is not archived, has sort order 0, counts toward total assets and starts
        // with balance '0' stored as text.
        db.execSQL(
            """INSERT INTO accounts (id, storedName, systemIdentifier, type, icon, color,
            customIconPath, cardCoverImagePath, isArchived, sortOrder, createdAtEpochMillis,
            updatedAtEpochMillis, includeInTotalAssets, cachedBalanceDecimal, creditLimitDecimal,
            billingDay, paymentDay, lastFourDigits, currencyCode)
            VALUES (?, 'Cash', 'account.cash', 'asset', 'wallet.pass.fill', ?, NULL, NULL, 0, 0,
            ?, ?, 1, '0', NULL, NULL, NULL, NULL, ?)""",
            arrayOf<Any?>(UUID.randomUUID().toString(), randomTagColor(), now, now, currency.name)
        )
        // Catalog categories of any other kind are left out.
        val defaults = SystemDefaultCatalog.categories.filter { it.kind in setOf("income", "expense") }
        // If two entries share an identifier, associate keeps only the last UUID.
        val ids = defaults.associate { it.identifier to UUID.randomUUID().toString() }
        // Top-level categories are inserted before their children.
        defaults.sortedBy { it.parentIdentifier != null }.forEach {
            // sortedBy is stable, so each group keeps catalog order. getValue throws if a parent
            // identifier is not among the filtered defaults.
            db.execSQL("""INSERT INTO categories (id, storedName, systemIdentifier, icon, transactionType,
                customIconPath, sortOrder, isDeleted, isBuiltIn, createdAtEpochMillis, updatedAtEpochMillis,
                color, parentCategoryId, isArchived) VALUES (?, ?, ?, ?, ?, NULL, ?, 0, 1, ?, ?, ?, ?, 0)""",
                arrayOf<Any?>(
                    ids.getValue(it.identifier),
                    it.name,
                    it.identifier,
                    it.icon,
                    it.kind,
                    it.order,
                    now,
                    now,
                    randomTagColor(),
                    it.parentIdentifier?.let(ids::getValue)
                ))
        }
    }
}
