/*
 * Suspend operations to load, create, edit, archive, delete and reorder categories. reorder takes
 * a type and an optional parent, like the snapshot's sibling grouping.
 */
package com.pridavio.monaura.core.domain

interface CategoryRepository {
    suspend fun loadManagement(): CategoryManagementSnapshot
    suspend fun create(draft: CategoryDraft): String
    suspend fun update(id: String, draft: CategoryDraft)
    suspend fun setArchived(id: String, archived: Boolean)
    suspend fun delete(id: String)
    suspend fun reorder(type: ManagedCategoryType, parentId: String?, orderedIds: List<String>)
}
