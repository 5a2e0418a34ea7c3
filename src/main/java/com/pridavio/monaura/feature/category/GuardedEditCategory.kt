/*
 * Wraps the edit callback so that calls are dropped while blocked. Because blocked is fixed at
 * construction, a new instance is needed when it changes.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

internal class GuardedEditCategory(
    private val blocked: Boolean,
    private val onEdit: (ManagedCategory) -> Unit,
) : (ManagedCategory) -> Unit {
    override fun invoke(category: ManagedCategory) {
        if (!blocked) {
            onEdit(category)
        }
    }
}
