package com.pridavio.monaura.core.database

/**
 * Created and updated times are epoch milliseconds and may be null.
 */
data class TagEntity(
    val id: String,
    val name: String,
    val color: String,
    val sortOrder: Int,
    val isDeleted: Boolean,
    val createdAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long?,
)
