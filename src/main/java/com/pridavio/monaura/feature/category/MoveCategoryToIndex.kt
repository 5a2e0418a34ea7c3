/*
 * Binds a top-level category to the move callback, so invoking it with a target index moves that
 * category within the selected type and passes a null parent id.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory
import com.pridavio.monaura.core.domain.ManagedCategoryType

internal class MoveCategoryToIndex(
    private val onMove: (ManagedCategoryType, String?, String, Int) -> Unit,
    private val selectedType: ManagedCategoryType,
    private val category: ManagedCategory,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onMove(selectedType, null, category.id, index)
    }
}
