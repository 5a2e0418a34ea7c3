/*
 * Renders the archived category at one list position: a breadcrumb from the snapshot, a row
 * disabled while blocked, and callbacks bound to that category.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pridavio.monaura.core.domain.ManagedCategory

// Per-position content for archived items, shown with the parent's name
// as a breadcrumb when the parent is known.
class CategoryArchivedItemContent(
    private val items: List<ManagedCategory>,
    private val state: CategoryUiState,
    private val blocked: Boolean,
    private val onUnarchive: (ManagedCategory) -> Unit,
    private val onDelete: (ManagedCategory) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val breadcrumb = state.snapshot.run {
            // Searches both active and archived lists, since the parent may itself be archived;
            // with no match only the category's name shows, otherwise e.g. "Food > Snacks".
            val parent = (categories + archivedCategories).firstOrNull { it.id == category.parentId }
            if (parent == null) {
                categoryName(category)
            } else {
                "${categoryName(parent)} > ${categoryName(category)}"
            }
        }
        val rowEnabled = !blocked
        // Keyed on callback and category, so the bound lambda is rebuilt only when either changes.
        val unarchive = remember(onUnarchive, category) { { onUnarchive(category) } }
        val delete = remember(onDelete, category) { { onDelete(category) } }
        ArchivedCategoryRow(
            category = category,
            breadcrumb = breadcrumb,
            enabled = rowEnabled,
            onUnarchive = unarchive,
            onDelete = delete,
        )
    }
}
