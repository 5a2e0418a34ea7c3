/*
 * Writes one CategoryEntity as a new row of the categories table. Room takes the
 * fourteen-placeholder SQL from createQuery and then calls bind for each entity, filling each
 * placeholder by its column position. Optional text and timestamps become NULL when absent, and
 * the three flags are stored as 1 or 0.
 */
package com.pridavio.monaura.core.database

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class CategoryEntityInsertAdapter() : EntityInsertAdapter<CategoryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `categories` (`id`,`storedName`,`systemIdentifier`,`icon`,`transactionType`,`customIconPath`,`sortOrder`,`isDeleted`,`isBuiltIn`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`color`,`parentCategoryId`,`isArchived`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * The placeholder number, not the order of these calls, decides the column: systemIdentifier is
   * read after customIconPath but goes to slot 3, its place in the column list.
   */
  protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
    val _tmpid: String = entity.id
    statement.bindText(1, _tmpid)
    val _tmpstoredName: String = entity.storedName
    statement.bindText(2, _tmpstoredName)
    val _tmpicon: String = entity.icon
    statement.bindText(4, _tmpicon)
    val _tmptype: String = entity.transactionType
    statement.bindText(5, _tmptype)
    val _tmpphotoPath: String? = entity.customIconPath
    if (_tmpphotoPath == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpphotoPath)
    }
    val _tmpsystemName: String? = entity.systemIdentifier
    if (_tmpsystemName == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpsystemName)
    }
    val _tmporderval: Int = entity.sortOrder
    statement.bindLong(7, _tmporderval.toLong())
    val _tmpcolor: String = entity.color
    statement.bindText(12, _tmpcolor)
    val _tmpparentCategoryId: String? = entity.parentCategoryId
    if (_tmpparentCategoryId == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpparentCategoryId)
    }
    val _tmpisArchived: Int = if (entity.isArchived) 1 else 0
    statement.bindLong(14, _tmpisArchived.toLong())
    // isDeleted goes to slot 8 and isBuiltIn to slot 9, each as 1 for true and 0 for false, so a
    // deleted built-in category stores 1 in both.
    val _tmpisDeleted: Int = if (entity.isDeleted) 1 else 0
    statement.bindLong(8, _tmpisDeleted.toLong())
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
  }
}
