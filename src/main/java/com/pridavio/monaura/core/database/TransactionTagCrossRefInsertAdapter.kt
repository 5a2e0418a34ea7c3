/*
 * Inserts one transactionId and tagId pair into the transaction_tags table, binding the
 * transaction id to slot 1 and the tag id to slot 2. A constraint clash aborts the statement with
 * an error.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TransactionTagCrossRefInsertAdapter() : EntityInsertAdapter<TransactionTagCrossRef>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `transaction_tags` (`transactionId`,`tagId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TransactionTagCrossRef) {
    val _tmptransactionId: String = entity.transactionId
    statement.bindText(1, _tmptransactionId)
    val _tmptagId: String = entity.tagId
    statement.bindText(2, _tmptagId)
  }
}
