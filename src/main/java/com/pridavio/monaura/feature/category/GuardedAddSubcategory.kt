/*
 * Wraps the add-subcategory callback so that calls are dropped while blocked. Because blocked is
 * fixed at construction, a new instance is needed when it changes.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

internal class GuardedAddSubcategory(
    private val blocked: Boolean,
    private val onAddSubcategory: (ManagedCategory) -> Unit,
) : (ManagedCategory) -> Unit {
    override fun invoke(category: ManagedCategory) {
        if (!blocked) {
            onAddSubcategory(category)
        }
    }
}
