/*
 * Rewrites an existing categories row from a CategoryEntity, matching it by id. The SQL sets all
 * fourteen columns and has a fifteenth placeholder in the WHERE clause. bind fills slots 1 to 14
 * with the same column layout as the insert, then fills slot 15 with the id again. When the id
 * matches no stored row, nothing changes, and a constraint clash aborts only this statement.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class CategoryEntityUpdateAdapter() : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `categories` SET `id` = ?,`storedName` = ?,`systemIdentifier` = ?,`icon` = ?,`transactionType` = ?,`customIconPath` = ?,`sortOrder` = ?,`isDeleted` = ?,`isBuiltIn` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`color` = ?,`parentCategoryId` = ?,`isArchived` = ? WHERE `id` = ?"

  /**
   * Every column is overwritten, so a property left at a default value in the entity replaces what
   * was stored, and a null nullable property becomes NULL.
   */
  protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
    val _tmpstoredName: String = entity.storedName
    statement.bindText(2, _tmpstoredName)
    val _tmpicon: String = entity.icon
    statement.bindText(4, _tmpicon)
    val _tmpphotoPath: String? = entity.customIconPath
    if (_tmpphotoPath == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpphotoPath)
    }
    val _tmptype: String = entity.transactionType
    statement.bindText(5, _tmptype)
    val _tmporderval: Int = entity.sortOrder
    statement.bindLong(7, _tmporderval.toLong())
    val _tmpid: String = entity.id
    statement.bindText(1, _tmpid)
    val _tmpsystemName: String? = entity.systemIdentifier
    if (_tmpsystemName == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpsystemName)
    }
    val _tmpcolor: String = entity.color
    statement.bindText(12, _tmpcolor)
    val _tmpparentCategoryId: String? = entity.parentCategoryId
    if (_tmpparentCategoryId == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpparentCategoryId)
    }
    val _tmpisDeleted: Int = if (entity.isDeleted) 1 else 0
    statement.bindLong(8, _tmpisDeleted.toLong())
    val _tmpisArchived: Int = if (entity.isArchived) 1 else 0
    statement.bindLong(14, _tmpisArchived.toLong())
    val _tmpisBuiltIn: Int = if (entity.isBuiltIn) 1 else 0
    statement.bindLong(9, _tmpisBuiltIn.toLong())
    val _tmpcreatedAt: Long? = entity.createdAtEpochMillis
    if (_tmpcreatedAt == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpcreatedAt)
    }
    val _tmpupdatedAt: Long? = entity.updatedAtEpochMillis
    if (_tmpupdatedAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpupdatedAt)
    }
    // The WHERE placeholder comes after the fourteen SET placeholders, so the id is bound a second
    // time at 15, while slot 1 writes the same id back unchanged.
    val _tmp_id: String = entity.id
    statement.bindText(15, _tmp_id)
  }
}
