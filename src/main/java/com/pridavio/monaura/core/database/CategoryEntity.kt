/*
 * Room entity for one row of the categories table, keyed by a string id, with nullable parent id,
 * system identifier, icon path and timestamps.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * isArchived alone has a default, so callers may omit it and get false.
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val storedName: String,
    val systemIdentifier: String?,
    val icon: String,
    val transactionType: String,
    val customIconPath: String?,
    val sortOrder: Int,
    val isDeleted: Boolean,
    val isBuiltIn: Boolean,
    val createdAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long?,
    val color: String,
    val parentCategoryId: String?,
    val isArchived: Boolean = false,
)
