/*
 * Stores one LedgerDailySummaryEntity in the ledger_daily_summaries table, replacing any row it
 * clashes with. Room reads the twelve-placeholder SQL from createQuery and calls bind for each
 * entity, placing the properties in slots 1 to 12 in the order of the column list. Only accountId
 * and categoryId may be NULL. Amounts are written as text, and counts and times as integers.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LedgerDailySummaryEntityInsertAdapter() : EntityInsertAdapter<LedgerDailySummaryEntity>() {
  /**
   * Before inserting, OR REPLACE deletes any row that clashes on a unique or primary-key
   * constraint. Writing the same summary twice therefore leaves one row holding the later
   * recordCount and amounts, not their sum.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `ledger_daily_summaries` (`key`,`timeZoneIdentifier`,`dayEpochMillis`,`accountId`,`categoryId`,`accountCurrencyCode`,`netAmountDecimal`,`currencyCode`,`kind`,`amountDecimal`,`recordCount`,`firstCreatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LedgerDailySummaryEntity) {
    val _tmpkey: String = entity.key
    statement.bindText(1, _tmpkey)
    val _tmptimeZoneIdentifier: String = entity.timeZoneIdentifier
    statement.bindText(2, _tmptimeZoneIdentifier)
    val _tmpdayEpochMillis: Long = entity.dayEpochMillis
    statement.bindLong(3, _tmpdayEpochMillis)
    val _tmpaccountId: String? = entity.accountId
    if (_tmpaccountId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpaccountId)
    }
    val _tmpcategoryId: String? = entity.categoryId
    if (_tmpcategoryId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpcategoryId)
    }
    val _tmpaccountCurrencyCode: String = entity.accountCurrencyCode
    statement.bindText(6, _tmpaccountCurrencyCode)
    val _tmpnetAmountCents: String = entity.netAmountDecimal
    statement.bindText(7, _tmpnetAmountCents)
    val _tmpcurrencyCode: String = entity.currencyCode
    statement.bindText(8, _tmpcurrencyCode)
    val _tmptype: String = entity.kind
    statement.bindText(9, _tmptype)
    val _tmptransactionAmountCents: String = entity.amountDecimal
    statement.bindText(10, _tmptransactionAmountCents)
    val _tmprecordCount: Int = entity.recordCount
    statement.bindLong(11, _tmprecordCount.toLong())
    val _tmpfirstCreatedAtEpochMillis: Long = entity.firstCreatedAtEpochMillis
    statement.bindLong(12, _tmpfirstCreatedAtEpochMillis)
  }
}
