/*
 * Binds a delete callback to one category, giving a no-argument action that hands that category to
 * onDelete when invoked.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

internal class DeleteCategoryAction(
    private val onDelete: (ManagedCategory) -> Unit,
    private val category: ManagedCategory,
) : () -> Unit {
    override fun invoke() {
        onDelete(category)
    }
}
