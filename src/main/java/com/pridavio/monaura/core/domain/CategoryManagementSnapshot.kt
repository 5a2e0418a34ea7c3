/*
 * Holds the active categories and the archived ones separately. topLevel and children read only
 * the active list, so archived entries never appear in either.
 */
package com.pridavio.monaura.core.domain

data class CategoryManagementSnapshot(
    val categories: List<ManagedCategory>,
    val archivedCategories: List<ManagedCategory> = emptyList(),
) {
    fun topLevel(type: ManagedCategoryType): List<ManagedCategory> {
        return categories.filter { it.type == type && it.parentId == null }.sortedBy { it.sortOrder }
    }

    /**
     * The type is not checked here; sortedBy is stable, so ties in sortOrder keep list order.
     */
    fun children(parentId: String): List<ManagedCategory> {
        return categories.filter { it.parentId == parentId }.sortedBy { it.sortOrder }
    }

    companion object {
        val Empty = CategoryManagementSnapshot(categories = emptyList())
    }
}
