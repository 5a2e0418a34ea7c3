/*
 * Holds the input fields for a category write. parentId and customIconPath may be null, and
 * preserveSystemName defaults to false.
 */
package com.pridavio.monaura.core.domain

data class CategoryDraft(
    val name: String,
    val type: ManagedCategoryType,
    val icon: String,
    val color: String,
    val parentId: String?,
    val preserveSystemName: Boolean = false,
    val customIconPath: String? = null,
)
