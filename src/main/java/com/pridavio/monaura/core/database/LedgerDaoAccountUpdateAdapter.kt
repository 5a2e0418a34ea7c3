/*
 * Binds an AccountEntity onto a Room update that rewrites every column of the `accounts` row with
 * the same id. Room's EntityDeleteOrUpdateAdapter takes the SQL from createQuery and calls bind to
 * fill its twenty placeholders by position. Nullable fields bind SQL NULL and booleans bind 1 or
 * 0. With OR ABORT, a constraint conflict aborts only this statement and undoes its changes,
 * leaving earlier work in the transaction intact.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class LedgerDaoAccountUpdateAdapter: EntityDeleteOrUpdateAdapter<AccountEntity>() {
  /**
   * Placeholders 1 to 19 follow the SET columns in order and 20 is the WHERE id, so any column
   * change must shift bind's indexes to match.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `accounts` SET `id` = ?,`storedName` = ?,`systemIdentifier` = ?,`type` = ?,`icon` = ?,`color` = ?,`customIconPath` = ?,`cardCoverImagePath` = ?,`isArchived` = ?,`sortOrder` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`includeInTotalAssets` = ?,`cachedBalanceDecimal` = ?,`creditLimitDecimal` = ?,`billingDay` = ?,`paymentDay` = ?,`lastFourDigits` = ?,`currencyCode` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: AccountEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.storedName)
    // Each nullable field gets the same branch, because a null value has to be bound with bindNull
    // rather than bindText or bindLong.
    if (entity.systemIdentifier == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, entity.systemIdentifier)
    }
    statement.bindText(4, entity.type)
    statement.bindText(5, entity.icon)
    statement.bindText(6, entity.color)
    if (entity.customIconPath == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, entity.customIconPath)
    }
    if (entity.cardCoverImagePath == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, entity.cardCoverImagePath)
    }
    // SQLite has no boolean type, so true is stored as 1 and false as 0.
    val _tmp: Int = if (entity.isArchived) 1 else 0
    statement.bindLong(9, _tmp.toLong())
    statement.bindLong(10, entity.sortOrder.toLong())
    if (entity.createdAtEpochMillis == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, entity.createdAtEpochMillis)
    }
    if (entity.updatedAtEpochMillis == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, entity.updatedAtEpochMillis)
    }
    val _tmp_1: Int = if (entity.includeInTotalAssets) 1 else 0
    statement.bindLong(13, _tmp_1.toLong())
    statement.bindText(14, entity.cachedBalanceDecimal)
    if (entity.creditLimitDecimal == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, entity.creditLimitDecimal)
    }
    if (entity.billingDay == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, entity.billingDay.toLong())
    }
    if (entity.paymentDay == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, entity.paymentDay.toLong())
    }
    if (entity.lastFourDigits == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, entity.lastFourDigits)
    }
    statement.bindText(19, entity.currencyCode)
    // Binding entity.id again selects the row, so the id column is written back with its own
    // value.
    statement.bindText(20, entity.id)
  }
}
