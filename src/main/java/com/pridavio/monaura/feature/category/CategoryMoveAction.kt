package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategoryType

/**
 * Forwards a reorder to the view model, passing index as direction and any null parentId
 * unchanged.
 */
internal class CategoryMoveAction(
    private val viewModel: CategoryViewModel,
) : (ManagedCategoryType, String?, String, Int) -> Unit {
    override fun invoke(
        type: ManagedCategoryType,
        parentId: String?,
        id: String,
        index: Int,
    ) {
        viewModel.move(
            type = type,
            parentId = parentId,
            id = id,
            direction = index,
        )
    }
}
