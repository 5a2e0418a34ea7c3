/*
 * Inserts one TagEntity into the tags table. Room takes the seven-placeholder SQL from createQuery
 * and calls bind for each entity. bind fills slots 1 to 7 in column order, stores isDeleted as 1
 * or 0 and writes missing timestamps as NULL. A constraint clash aborts the statement with an
 * error.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TagEntityInsertAdapter() : EntityInsertAdapter<TagEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `tags` (`id`,`name`,`color`,`sortOrder`,`isDeleted`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TagEntity) {
    val _tmpid: String = entity.id
    statement.bindText(1, _tmpid)
    val _tmpname: String = entity.name
    statement.bindText(2, _tmpname)
    val _tmpcolor: String = entity.color
    statement.bindText(3, _tmpcolor)
    val _tmporderval: Int = entity.sortOrder
    statement.bindLong(4, _tmporderval.toLong())
    val _tmpisDeleted: Int = if (entity.isDeleted) 1 else 0
    statement.bindLong(5, _tmpisDeleted.toLong())
    // A null createdAtEpochMillis is stored as NULL rather than as 0.
    val _tmpcreatedAt: Long? = entity.createdAtEpochMillis
    if (_tmpcreatedAt == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpcreatedAt)
    }
    val _tmpupdatedAt: Long? = entity.updatedAtEpochMillis
    if (_tmpupdatedAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpupdatedAt)
    }
  }
}
