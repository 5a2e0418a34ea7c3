/*
 * Binds a parent category to the move callback. Invoking it with a child and an index moves that
 * child to the index under this parent's id, within the selected type.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType

internal class MoveChildCategory(
    private val onMove: (ManagedCategoryType, String?, String, Int) -> Unit,
    private val selectedType: ManagedCategoryType,
    private val category: ManagedCategory,
) : (ManagedCategory, Int) -> Unit {
    override fun invoke(child: ManagedCategory, index: Int) {
        onMove(selectedType, category.id, child.id, index)
    }
}
