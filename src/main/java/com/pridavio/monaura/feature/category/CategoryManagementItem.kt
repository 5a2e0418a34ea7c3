/*
 * Renders one row of a lazy category list as a CategoryGroupCard, given the row index. It reads
 * the category at that index, looks up its children in the UI state snapshot, and derives the
 * expanded, reordering and move-enabled flags. The callbacks handed to the card are wrapped in
 * guard and adapter objects and remembered, so each wrapper is rebuilt only when the inputs it
 * captures change.
 */
package com.pridavio.monaura.feature.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType

internal class CategoryManagementItem(
    private val items: List<ManagedCategory>,
    private val state: CategoryUiState,
    private val expanded: MutableState<Set<String>>,
    private val blocked: Boolean,
    private val topLevel: List<ManagedCategory>,
    private val onEdit: (ManagedCategory) -> Unit,
    private val onDelete: (ManagedCategory) -> Unit,
    private val onAddSubcategory: (ManagedCategory) -> Unit,
    private val onMove: (ManagedCategoryType, String?, String, Int) -> Unit,
    private val selectedType: ManagedCategoryType,
    private val reordering: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val id = category.id
        val children = state.snapshot.children(id)
        val isExpanded = id in expanded.value
        val isReordering = reordering.value
        val canAct = !blocked
        // Move up is disabled only for the first top-level category, and move down only for the
        // last. If topLevel is empty, both ids are null, so both moves stay enabled.
        val canMoveUp = id != topLevel.firstOrNull()?.id
        val canMoveDown = id != topLevel.lastOrNull()?.id
        // The keys include blocked because each wrapper captures blocked once; without it, a
        // change in blocked would leave a stale guard in place.
        val onToggle = remember(blocked, category) { ToggleExpandedAction(blocked, expanded, category) }
        val onEditAll = remember(blocked, onEdit) { GuardedEditCategory(blocked, onEdit) }
        val onDeleteOne = remember(blocked, onDelete) { GuardedDeleteCategory(blocked, onDelete) }
        val onAddChild = remember(blocked, onAddSubcategory) { GuardedAddSubcategory(blocked, onAddSubcategory) }
        // A top-level move passes a null parent id, while a child move passes this category's id
        // as the parent.
        val onMoveTo = remember(onMove, selectedType, category) { MoveCategoryToIndex(onMove, selectedType, category) }
        val onMoveChildTo = remember(onMove, selectedType, category) { MoveChildCategory(onMove, selectedType, category) }
        CategoryGroupCard(
            category,
            children,
            isExpanded,
            isReordering,
            canAct,
            canMoveUp,
            canMoveDown,
            onToggle,
            onEditAll,
            onDeleteOne,
            onAddChild,
            onMoveTo,
            onMoveChildTo,
        )
    }
}
