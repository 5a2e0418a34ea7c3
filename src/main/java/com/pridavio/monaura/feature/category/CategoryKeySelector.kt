/*
 * Returns a category's id so each category row gets a stable list key.
 */
package com.pridavio.monaura.feature.category

import com.pridavio.monaura.core.domain.ManagedCategory

internal object CategoryKeySelector : (ManagedCategory) -> String {
    override fun invoke(category: ManagedCategory): String = category.id
}
