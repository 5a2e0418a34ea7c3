/*
 * Binds an unarchive callback to one category, giving a no-argument action that hands that
 * category to onUnarchive when invoked.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

internal class UnarchiveCategoryAction(
    private val onUnarchive: (ManagedCategory) -> Unit,
    private val category: ManagedCategory,
) : () -> Unit {
    override fun invoke() {
        onUnarchive(category)
    }
}
