/*
 * Inserts one TransactionEntity into the transactions table as a row of twenty-three columns. Room
 * gets the SQL from createQuery and calls bind for each entity. bind walks the properties in the
 * same order as the column list, so each bind index equals the column's position. Amounts are kept
 * as text, times as epoch milliseconds in integers, three flags as 1 or 0, and five optional
 * references or times as NULL when absent. A constraint clash aborts this statement with an error.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TransactionEntityInsertAdapter() : EntityInsertAdapter<TransactionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `transactions` (`id`,`sortKey`,`amountDecimal`,`kind`,`currencyCode`,`statusCode`,`deletedAtEpochMillis`,`isSoftDeleted`,`aggregationTimeZoneIdentifier`,`timestampEpochMillis`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`note`,`isExcludedFromBudget`,`isExcludedFromStatistics`,`attachmentPathsJson`,`accountId`,`counterpartyAccountId`,`categoryId`,`accountCurrencyCode`,`accountAmountDecimal`,`transferGroupId`,`settlementTransactionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Slots 1 to 23 here must keep the order of the column list in createQuery, so adding a column
   * means adding it to both and renumbering every later slot.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
    val _tmpid: String = entity.id
    statement.bindText(1, _tmpid)
    val _tmpsortKey: String = entity.sortKey
    statement.bindText(2, _tmpsortKey)
    // amountDecimal goes in as text through bindText, as accountAmountDecimal does at slot 21,
    // rather than as an integer or a float.
    val _tmptransactionAmountCents: String = entity.amountDecimal
    statement.bindText(3, _tmptransactionAmountCents)
    val _tmptype: String = entity.kind
    statement.bindText(4, _tmptype)
    val _tmpcurrencyCode: String = entity.currencyCode
    statement.bindText(5, _tmpcurrencyCode)
    val _tmpstatus: String = entity.statusCode
    statement.bindText(6, _tmpstatus)
    // A null deletedAtEpochMillis becomes NULL in slot 7, and isSoftDeleted in slot 8 is bound
    // separately from it, as 1 or 0.
    val _tmpdeletedAt: Long? = entity.deletedAtEpochMillis
    if (_tmpdeletedAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpdeletedAt)
    }
    val _tmpisSoftDeleted: Int = if (entity.isSoftDeleted) 1 else 0
    statement.bindLong(8, _tmpisSoftDeleted.toLong())
    val _tmpaggregationTimeZoneIdentifier: String = entity.aggregationTimeZoneIdentifier
    statement.bindText(9, _tmpaggregationTimeZoneIdentifier)
    val _tmptimestampEpochMillis: Long = entity.timestampEpochMillis
    statement.bindLong(10, _tmptimestampEpochMillis)
    val _tmpcreatedAtEpochMillis: Long = entity.createdAtEpochMillis
    statement.bindLong(11, _tmpcreatedAtEpochMillis)
    val _tmpupdatedAtEpochMillis: Long = entity.updatedAtEpochMillis
    statement.bindLong(12, _tmpupdatedAtEpochMillis)
    val _tmpnote: String = entity.note
    statement.bindText(13, _tmpnote)
    // Both exclusion flags become 1 or 0, so a transaction excluded from budget but not from
    // statistics stores 1 at slot 14 and 0 at slot 15.
    val _tmpexcludeFromBudget: Int = if (entity.isExcludedFromBudget) 1 else 0
    statement.bindLong(14, _tmpexcludeFromBudget.toLong())
    val _tmpexcludeFromStatistics: Int = if (entity.isExcludedFromStatistics) 1 else 0
    statement.bindLong(15, _tmpexcludeFromStatistics.toLong())
    val _tmpattachmentPathsJson: String = entity.attachmentPathsJson
    statement.bindText(16, _tmpattachmentPathsJson)
    val _tmpaccountId: String = entity.accountId
    statement.bindText(17, _tmpaccountId)
    val _tmpcounterpartyAccountId: String? = entity.counterpartyAccountId
    if (_tmpcounterpartyAccountId == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpcounterpartyAccountId)
    }
    val _tmpcategoryId: String? = entity.categoryId
    if (_tmpcategoryId == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpcategoryId)
    }
    val _tmpaccountCurrencyCode: String = entity.accountCurrencyCode
    statement.bindText(20, _tmpaccountCurrencyCode)
    val _tmpaccountAmountCents: String = entity.accountAmountDecimal
    statement.bindText(21, _tmpaccountAmountCents)
    val _tmptransferGroupId: String? = entity.transferGroupId
    if (_tmptransferGroupId == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmptransferGroupId)
    }
    val _tmpsettlementTransactionId: String? = entity.settlementTransactionId
    if (_tmpsettlementTransactionId == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpsettlementTransactionId)
    }
  }
}
