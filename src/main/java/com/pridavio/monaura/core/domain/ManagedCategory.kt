package com.pridavio.monaura.core.domain

/**
 * Managed category entity.
 */
data class ManagedCategory(
    val id: String,
    val name: String,
    val systemIdentifier: String?,
    val type: ManagedCategoryType,
    val icon: String,
    val color: String,
    val parentId: String?,
    val sortOrder: Int,
    val isBuiltIn: Boolean,
    val customIconPath: String? = null,
)
