/*
 * Overwrites a transactions row with the values of a TransactionEntity, choosing the row by id.
 * The SQL sets all twenty-three columns and adds a twenty-fourth placeholder for the WHERE clause.
 * bind fills slots 1 to 23 with the same layout as the insert and finishes with the id at slot 24.
 * If no stored id matches, the statement changes nothing, and a constraint clash aborts it with an
 * error.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class TransactionEntityUpdateAdapter() : EntityDeleteOrUpdateAdapter<TransactionEntity>() {
  /**
   * Every column is set, including id, so the update replaces the whole row rather than only the
   * fields that changed.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `transactions` SET `id` = ?,`sortKey` = ?,`amountDecimal` = ?,`kind` = ?,`currencyCode` = ?,`statusCode` = ?,`deletedAtEpochMillis` = ?,`isSoftDeleted` = ?,`aggregationTimeZoneIdentifier` = ?,`timestampEpochMillis` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`note` = ?,`isExcludedFromBudget` = ?,`isExcludedFromStatistics` = ?,`attachmentPathsJson` = ?,`accountId` = ?,`counterpartyAccountId` = ?,`categoryId` = ?,`accountCurrencyCode` = ?,`accountAmountDecimal` = ?,`transferGroupId` = ?,`settlementTransactionId` = ? WHERE `id` = ?"

  /**
   * Slot order must match the SET list exactly, because the WHERE placeholder is counted after all
   * of them.
   */
  protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
    val _tmpid: String = entity.id
    statement.bindText(1, _tmpid)
    val _tmpsortKey: String = entity.sortKey
    statement.bindText(2, _tmpsortKey)
    val _tmpamount: String = entity.amountDecimal
    statement.bindText(3, _tmpamount)
    val _tmptype: String = entity.kind
    statement.bindText(4, _tmptype)
    val _tmpcurrencyCode: String = entity.currencyCode
    statement.bindText(5, _tmpcurrencyCode)
    val _tmpstatus: String = entity.statusCode
    statement.bindText(6, _tmpstatus)
    // A null deletedAtEpochMillis clears the stored time to NULL, and a non-null one replaces it.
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
    val _tmpexcludeFromBudget: Int = if (entity.isExcludedFromBudget) 1 else 0
    statement.bindLong(14, _tmpexcludeFromBudget.toLong())
    val _tmpexcludeFromStatistics: Int = if (entity.isExcludedFromStatistics) 1 else 0
    statement.bindLong(15, _tmpexcludeFromStatistics.toLong())
    val _tmpattachmentPathsJson: String = entity.attachmentPathsJson
    statement.bindText(16, _tmpattachmentPathsJson)
    val _tmpaccountId: String = entity.accountId
    statement.bindText(17, _tmpaccountId)
    // Each optional reference (counterpartyAccountId, categoryId, transferGroupId and
    // settlementTransactionId) is written as NULL when absent, so passing null removes a link the
    // row had before.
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
    val _tmpaccountAmountDecimal: String = entity.accountAmountDecimal
    statement.bindText(21, _tmpaccountAmountDecimal)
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
    // The id is read again for the WHERE clause, and because slot 1 already wrote the same value,
    // the key itself stays as it was.
    val _tmp_id: String = entity.id
    statement.bindText(24, _tmp_id)
  }
}
