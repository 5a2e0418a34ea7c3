/*
 * Room entity for the tags table, with a soft-delete flag and nullable epoch-millisecond
 * timestamps.
 */
package com.pridavio.monaura.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tags")
data class TagEntity(
    @PrimaryKey val id: String,
    val name: String,
    val color: String,
    val sortOrder: Int,
    val isDeleted: Boolean,
    val createdAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long?,
)
