/*
 * Overwrites one row of the tags table with a TagEntity, finding the row by id. bind fills the
 * seven SET placeholders in column order and then the WHERE placeholder. When no stored id
 * matches, nothing changes, and a constraint clash aborts the statement.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class TagEntityUpdateAdapter() : EntityDeleteOrUpdateAdapter<TagEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `tags` SET `id` = ?,`name` = ?,`color` = ?,`sortOrder` = ?,`isDeleted` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ? WHERE `id` = ?"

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
    // Slot 8 belongs to WHERE `id` = ?, so the same id is bound again after the seven SET values.
    val _tmp_id: String = entity.id
    statement.bindText(8, _tmp_id)
  }
}
