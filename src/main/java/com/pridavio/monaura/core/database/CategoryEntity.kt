package com.pridavio.monaura.core.database

/**
 * Only isArchived has a default, so rows built without it come out unarchived. Both timestamps may
 * be null.
 */
data class CategoryEntity(
    val id: String,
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
